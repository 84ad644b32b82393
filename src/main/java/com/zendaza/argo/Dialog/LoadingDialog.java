/*
 * Full-screen loading overlay that cannot be dismissed by back. Instead, two back presses within
 * two seconds close every activity and end the process.
 */
package com.zendaza.argo.Dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Process;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.zendaza.argo.Base.BaseDialog;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.Utils;

/**
 * Custom Progress Dialog Class
 */

public class LoadingDialog extends BaseDialog {

    private long backPressedTime = 0;

    Context mContext;

    public LoadingDialog(Context context) {
        super(context);

        mContext = context;

        setContentView(R.layout.dialog_loading);

        // Not cancelable, so the default back handling cannot close it; onBackPressed below takes
        // over.
        setCancelable(false);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Dims what lies behind by 30 percent.
        lp.dimAmount = 0.3f;
        getWindow().setAttributes(lp);
    }

    @Override
    public void onBackPressed() {
        // backPressedTime starts at 0, so the first press always falls outside the window. For
        // example, presses at t and t+1500 ms exit, while t+2500 ms shows the toast again and
        // restarts the window.
        long currentTime     = System.currentTimeMillis();
        long intervalTime    = currentTime - backPressedTime;

        try
        {
            // The lower bound rejects a negative interval, which happens if the clock moved
            // backwards.
            if ( 0 <= intervalTime && 2000L >= intervalTime )
            {
                ((Activity)mContext).finishAffinity();
                Process.killProcess(Process.myPid());
            }
            else
            {
                backPressedTime = currentTime;
                Utils.showSimpleToast(mContext, R.string.LN_ETC_BACK, Toast.LENGTH_SHORT);
            }
        }
        catch (Exception e)
        {
            // mContext must be an Activity; otherwise the cast throws and the error is only
            // logged.
            e.printStackTrace();
        }
    }

    public void setBackGroundColor(int color) {
        findViewById(R.id.loading_container).setBackgroundColor(color);
    }

    public void setProgressVisibility(boolean visible) {
        findViewById(R.id.progress_wheel).setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
