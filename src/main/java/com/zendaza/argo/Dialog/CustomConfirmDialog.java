/*
 * Confirm or cancel dialog whose text is set after construction. The listener hears onConfirm
 * after the dialog is dismissed, and onCancel from any cancel path.
 */
package com.zendaza.argo.Dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.zendaza.argo.Base.BaseDialog;
import com.zendaza.argo.R;

import org.jivesoftware.smack.util.StringUtils;

public class CustomConfirmDialog extends BaseDialog {

    public interface ConfirmDialogListener {
        void onConfirm();
        void onCancel();
    }

    private CustomConfirmDialog.ConfirmDialogListener confirmDialogListener;

    public CustomConfirmDialog(Context context) {
        super(context);
        // The content view is set here rather than in onCreate, so the setters below can find
        // their views before show.
        setContentView(R.layout.dialog_confirm);

        findViewById(R.id.dialog_confirm).setOnClickListener(view -> {
            // Dismissing first means the callback can open another dialog without this one still
            // being on screen.
            dismiss();
            if (confirmDialogListener != null) {
                confirmDialogListener.onConfirm();
            }
        });

        findViewById(R.id.dialog_cancel).setOnClickListener(view -> {
            cancel();
        });
    }

    public void setTitleText(String titleText) {
        TextView title = findViewById(R.id.dialog_title);
        // A null or empty title hides the view, and no method here makes it visible again, so a
        // later non-empty title would stay hidden.
        if (StringUtils.isNotEmpty(titleText)) {
            title.setText(titleText);
        } else {
            title.setVisibility(View.GONE);
        }
    }

    public void setConfirmText(String confirmText) {
        TextView confirmTextView = findViewById(R.id.dialog_confirm);
        confirmTextView.setText(confirmText);
    }

    public void setContentText(String contentText) {
        TextView contentTextView = findViewById(R.id.dialog_content);
        if (StringUtils.isNotEmpty(contentText)) {
            contentTextView.setText(contentText);
        } else {
            contentTextView.setVisibility(View.GONE);
        }
    }

    public void showCancelButton(boolean show) {
        if (show) {
            findViewById(R.id.dialog_cancel).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.dialog_cancel).setVisibility(View.GONE);
        }
    }

    public void addConfirmDialogListener(CustomConfirmDialog.ConfirmDialogListener listener) {
        confirmDialogListener = listener;
    }

    @Override
    public void cancel() {
        super.cancel();
        if (confirmDialogListener != null) {
            confirmDialogListener.onCancel();
        }
    }
}
