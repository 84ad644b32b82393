// Stand-in for Firebase Analytics: nothing is logged or sent.
package com.google.firebase.analytics;

import android.content.Context;

public final class FirebaseAnalytics {

    private static final FirebaseAnalytics instance = new FirebaseAnalytics();

    public static FirebaseAnalytics getInstance(Context context) {
        return instance;
    }
}
