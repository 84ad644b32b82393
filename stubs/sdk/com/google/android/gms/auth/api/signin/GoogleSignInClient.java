// Stand-in for Google Sign-In's GoogleSignInClient: holds the one Google account of this device.
// Its sign-in screen hands the account back in the intent it returns (see getSignInIntent).
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {

    static final String ACTION = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    /** The account; a test may put another. */
    public static String ID = "104721953870001234567";
    public static String EMAIL = "jamie.google.tester@example.com";
    public static String DISPLAY_NAME = "Jamie";

    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    /** The account picker's intent; picking the account returns this intent as the result data. */
    public Intent getSignInIntent() {
        return new Intent(ACTION)
                .putExtra("id", ID)
                .putExtra("email", options.email ? EMAIL : null)
                .putExtra("displayName", DISPLAY_NAME);
    }

    /** No account is kept signed in here, so there is nothing to clear. */
    public Task<Void> signOut() {
        return Task.forResult(null);
    }
}
