// Stand-in for Google Sign-In's GoogleSignInOptions: whether the e-mail address is asked for.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {

    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(false);

    final boolean email;

    private GoogleSignInOptions(boolean email) {
        this.email = email;
    }

    public static final class Builder {

        private boolean email;

        public Builder(GoogleSignInOptions options) {
            email = options.email;
        }

        /** No id token is handed out here, so the server client id is not kept. */
        public Builder requestIdToken(String serverClientId) {
            return this;
        }

        public Builder requestEmail() {
            email = true;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(email);
        }
    }
}
