/*
 * Common base of the app's dialogs: a plain Dialog without a title bar, plus a dp to px helper
 * for the sizes the subclasses set in code.
 */
package com.zendaza.argo.Base;

import android.app.Dialog;
import android.content.Context;
import android.util.TypedValue;
import android.view.Window;

public class BaseDialog extends Dialog {

    public BaseDialog(Context context) {
        super(context);
        // Must come before the subclasses call setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    protected int getPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getContext().getResources().getDisplayMetrics());
    }
}
