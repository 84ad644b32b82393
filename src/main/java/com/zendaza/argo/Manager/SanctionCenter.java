/*
 * The purchase screens (activity or dialog) report their opening and closing here; it logs them.
 */
package com.zendaza.argo.Manager;

import android.app.Activity;
import android.app.Dialog;

import com.zendaza.argo.Utils.CustomLog;

public class SanctionCenter {

    private static final String TAG = "SanctionCenter";
    /**
     * Created when the class loads, so get() always returns this same non-null instance; nothing
     * else is stored.
     */
    private static final SanctionCenter instance = new SanctionCenter();

    public static SanctionCenter get() {
        return instance;
    }

    public void onPurchaseScreenOpened(Activity activity) {
        CustomLog.d(TAG, "purchase screen opened : " + activity);
    }

    /**
     * Overload for dialogs: the host activity is logged beside the dialog so the screen it sits on
     * can be told apart.
     */
    public void onPurchaseScreenOpened(Dialog dialog, Activity activity) {
        CustomLog.d(TAG, "purchase dialog opened : " + dialog + " on " + activity);
    }

    /**
     * Takes Object so either an activity or a dialog can be reported; only its string form is
     * logged.
     */
    public void onPurchaseScreenClosed(Object screen) {
        CustomLog.d(TAG, "purchase screen closed : " + screen);
    }
}
