/*
 * Shows a full-screen, non-cancelable update prompt with a fixed version label and two buttons
 * whose click actions the caller supplies.
 */
package com.zendaza.argo.Dialog;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.zendaza.argo.Base.BaseDialog;
import com.zendaza.argo.R;

public class UpdateDialog extends BaseDialog {
    /**
     * Both buttons are looked up once in the constructor after setContentView, so the setters work
     * any time after construction.
     */
    private final View exitButton;
    private final View updateButton;

    public UpdateDialog(Context context) {
        super(context);
        setContentView(R.layout.dialog_update);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        // Back and outside touches cannot close this dialog, so closing depends on the listeners
        // the caller attaches.
        setCancelable(false);
        ((TextView) findViewById(R.id.update_version_value)).setText("4.3.3aY");
        this.updateButton = findViewById(R.id.update_button);
        this.exitButton = findViewById(R.id.update_exit);
    }

    /**
     * Replaces any listener set earlier on the exit button.
     */
    public void setOnExitClick(View.OnClickListener onClickListener) {
        this.exitButton.setOnClickListener(onClickListener);
    }

    public void setOnUpdateClick(View.OnClickListener onClickListener) {
        this.updateButton.setOnClickListener(onClickListener);
    }
}
