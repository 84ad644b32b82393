/*
 * Shows the server's notice page (HTML). With "do not show today" ticked, closing stores
 * tomorrow's date in pref_ignore_notice_date; MainActivity checks notices again only from that
 * date on.
 */
package com.zendaza.argo.Dialog;

import android.content.Context;
import android.webkit.WebView;
import android.widget.CheckBox;

import com.zendaza.argo.Base.BaseDialog;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class NoticeDialog extends BaseDialog {

    private final CheckBox mHideToday;

    public NoticeDialog(Context context) {
        super(context);
        setContentView(R.layout.dialog_notice);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        mHideToday = findViewById(R.id.notice_hide_today);
        findViewById(R.id.notice_close).setOnClickListener(v -> dismiss());
    }

    public void setHtmlData(String html) {
        WebView webView = findViewById(R.id.notice_webview);
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }

    /**
     * Back and the close button both end here.
     */
    @Override
    public void dismiss() {
        if (mHideToday.isChecked()) {
            Calendar tomorrow = Calendar.getInstance();
            tomorrow.add(Calendar.DATE, 1);
            String date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(tomorrow.getTime());
            Utils.putSharedPrefString(getContext().getString(R.string.pref_ignore_notice_date), date);
        }
        super.dismiss();
    }
}
