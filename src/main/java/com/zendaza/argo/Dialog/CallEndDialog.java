/*
 * Shown when a direct call has ended normally: a short message and a confirm button.
 */
package com.zendaza.argo.Dialog;

import android.content.Context;

import com.zendaza.argo.Base.BaseDialog;
import com.zendaza.argo.R;

public class CallEndDialog extends BaseDialog {

    public CallEndDialog(Context context) {
        super(context);
        setContentView(R.layout.dialog_call_end);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        findViewById(R.id.call_end_confirm).setOnClickListener(v -> dismiss());
    }
}
