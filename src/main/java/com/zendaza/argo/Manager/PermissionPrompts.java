/*
 * Opens system settings screens for the app's permissions.
 */
package com.zendaza.argo.Manager;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

public class PermissionPrompts {

    /** The system notification settings of this app. */
    public static void openAppNotificationSettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
        activity.startActivity(intent);
    }
}
