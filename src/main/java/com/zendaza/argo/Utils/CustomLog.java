/*
 * The app's logger: android.util.Log under the caller's tag.
 */
package com.zendaza.argo.Utils;

import android.util.Log;

/**
 * Each method passes tag and msg unchanged to the android.util.Log method of the same letter and
 * adds no filtering or formatting.
 */
public class CustomLog {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }
}
