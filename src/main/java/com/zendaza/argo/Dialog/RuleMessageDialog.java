/*
 * Shows a full-screen dialog with a transparent background that lists the rule text as bulleted
 * lines. Tapping the agree button dismisses the dialog and then calls onConfirm on the registered
 * listener. The click handler calls the listener without checking it, so addConfirmDialogListener
 * has to be called before the user can tap agree. onCancel is never called from this class.
 */
package com.zendaza.argo.Dialog;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zendaza.argo.Base.BaseDialog;
import com.zendaza.argo.R;

public class RuleMessageDialog extends BaseDialog {
    private static final String TAG = "ARGO_RULE";
    private ConfirmDialogListener confirmDialogListener;
    ViewGroup mContinueBt;

    public interface ConfirmDialogListener {
        void onConfirm();

        void onCancel();
    }

    public RuleMessageDialog(Context context) {
        super(context);

        setContentView(R.layout.dialog_rule_message);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        TextView ruleSubTv = findViewById(R.id.rule_sub);
        // Each line of the string resource becomes one bullet, so "A\nB" is shown as "- A\n- B\n",
        // with a trailing newline after the last bullet.
        String[] subStrings = context.getString(R.string.LN_CALL_MSG_RULE_SUB).split("\n");
        StringBuilder subMessage = new StringBuilder();

        // Prefix every line of the rule text with a bullet
        for (String line : subStrings) {
            subMessage.append("- ").append(line).append("\n");
        }
        ruleSubTv.setText(subMessage.toString());

        mContinueBt = findViewById(R.id.rule_agree);
        // The dialog is dismissed before the listener runs, so the listener may open other UI
        // without this dialog still on top.
        mContinueBt.setOnClickListener((v) -> {
            dismiss();
            confirmDialogListener.onConfirm();
        });
        mContinueBt.setEnabled(true);
    }

    /**
     * Only one listener is held, so calling this again replaces the previous one.
     */
    public void addConfirmDialogListener(ConfirmDialogListener listener){
        this.confirmDialogListener = listener;
    }

}
