/*
 * Report dialog that opens showing a progress indicator and switches to a menu of reasons once
 * ready is called. The reasons shown depend on the ReportType, and for matching an optional
 * blurred bitmap is shown behind them. Choosing a reason calls the listener with the reported call
 * number and a reason string; the dialog does not close itself.
 */
package com.zendaza.argo.Dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendaza.argo.Base.BaseDialog;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.Utils;

public class ReportDialog extends BaseDialog {

    private final ReportDialogListener listener;

    private final ReportType reportType;

    /**
     * Holds the blurred copy made by setReportBitmap; it is used only by ready, and only for
     * matching.
     */
    private Bitmap reportBitmap;

    public interface ReportDialogListener {
        void onReport(String reportCallNumber, String reason);
    }

    public static final String REPORT_VERBAL_ABUSE = "VERBAL_ABUSE";
    public static final String REPORT_IMPROPER_PHOTO = "IMPROPER_PHOTO";
    public static final String REPORT_IMPROPER_VIDEO = "IMPROPER_VIDEO";

    public enum ReportType {
        matching, history, recommendVideo
    }

    private String reportCallNumber;
    /**
     * Read once in initComponent, which runs during create(), so in practice the dialog always
     * starts with the menu hidden and the progress shown.
     */
    private boolean isReady;

    public ReportDialog(Context context, String reportCallNumber, ReportType reportType, ReportDialogListener listener) {
        super(context);
        this.listener = listener;
        this.reportType = reportType;
        this.reportCallNumber = reportCallNumber;
        isReady = false;
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        // Calling create() here runs onCreate immediately, so the views exist and ready or
        // setReportBitmap can be called before show.
        create();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_report);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        initComponent();
    }

    private void initComponent() {
        // Every optional reason starts hidden; ready reveals those that fit the type. The chat
        // reason is never hidden here.
        findViewById(R.id.report_background).setVisibility(View.GONE);
        findViewById(R.id.report_reason_profile).setVisibility(View.GONE);
        findViewById(R.id.report_reason_video).setVisibility(View.GONE);
        findViewById(R.id.report_reason_fake_gender).setVisibility(View.GONE);

        findViewById(R.id.report_reason_profile).setOnClickListener(view -> report(REPORT_IMPROPER_PHOTO));
        findViewById(R.id.report_reason_chat).setOnClickListener(view -> report(REPORT_VERBAL_ABUSE));
        findViewById(R.id.report_reason_video).setOnClickListener(view -> report(REPORT_IMPROPER_VIDEO));
        findViewById(R.id.report_reason_fake_gender).setOnClickListener(view -> report(REPORT_IMPROPER_VIDEO));
        findViewById(R.id.dialog_report_cancel).setOnClickListener(view -> cancel());

        if (reportType.equals(ReportType.history)) {
            TextView title = findViewById(R.id.report_title);
            title.setText(getContext().getString(R.string.LN_MATCH_REPORT));

            findViewById(R.id.report_reason_video).setVisibility(View.GONE);
        }

        if (isReady) {
            findViewById(R.id.report_menu_container).setVisibility(View.VISIBLE);
            findViewById(R.id.report_progress).setVisibility(View.GONE);
        } else {
            findViewById(R.id.report_menu_container).setVisibility(View.GONE);
            findViewById(R.id.report_progress).setVisibility(View.VISIBLE);
        }
    }

    public String getReportCallNumber() {
        return reportCallNumber;
    }

    /**
     * A null bitmap is ignored and leaves any earlier one in place. It must be called before ready
     * for the background to appear.
     */
    public void setReportBitmap(Bitmap reportBitmap) {
        if (reportBitmap == null) {
            return;
        }
        this.reportBitmap = Utils.getBlurBitmap(getContext(), reportBitmap);
    }

    /**
     * Can be called before or after show, because the views were built in the constructor.
     */
    public void ready() {
        isReady = true;

        switch (reportType) {
            case matching:
                if (reportBitmap == null) {
                    findViewById(R.id.report_background).setVisibility(View.GONE);
                }
                else {
                    // With a bitmap, the window turns black behind the blurred image, which is
                    // clipped to its view's outline.
                    getWindow().setBackgroundDrawableResource(android.R.color.black);
                    findViewById(R.id.report_background).setVisibility(View.VISIBLE);
                    ((ImageView)findViewById(R.id.report_background_image)).setImageBitmap(reportBitmap);
                    findViewById(R.id.report_background_image).setClipToOutline(true);
                }
                findViewById(R.id.report_reason_video).setVisibility(View.VISIBLE);
                findViewById(R.id.report_reason_fake_gender).setVisibility(View.VISIBLE);
                break;
            case history:
                findViewById(R.id.report_reason_profile).setVisibility(View.VISIBLE);
                break;
            case recommendVideo:
                findViewById(R.id.report_reason_video).setVisibility(View.VISIBLE);
                break;
        }

        findViewById(R.id.report_menu_container).setVisibility(View.VISIBLE);
        findViewById(R.id.report_progress).setVisibility(View.GONE);
    }

    /**
     * Nothing happens without a listener. The reason string sent is the one the tapped row passes.
     */
    private void report(String reason) {
        if (listener != null) {
            listener.onReport(reportCallNumber, reason);
        }
    }
}
