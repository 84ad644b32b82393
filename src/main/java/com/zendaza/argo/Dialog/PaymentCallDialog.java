/*
 * Asks a host whether to take an incoming paid call. One of the two actions runs; the dialog
 * cannot be dismissed without choosing.
 */
package com.zendaza.argo.Dialog;

import android.content.Context;

import com.zendaza.argo.Base.BaseDialog;
import com.zendaza.argo.R;

public class PaymentCallDialog extends BaseDialog {

    public PaymentCallDialog(Context context, Runnable onAccept, Runnable onReject) {
        super(context);
        setContentView(R.layout.dialog_payment_call);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        setCancelable(false);
        findViewById(R.id.payment_call_accept).setOnClickListener(v -> {
            dismiss();
            onAccept.run();
        });
        findViewById(R.id.payment_call_reject).setOnClickListener(v -> {
            dismiss();
            onReject.run();
        });
    }
}
