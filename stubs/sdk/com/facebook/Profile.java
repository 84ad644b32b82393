// Stand-in for the Facebook SDK's Profile: the signed-in account's profile, of which only the
// picture is used.
package com.facebook;

import android.net.Uri;

public class Profile {

    private static Profile current;

    private final Uri picture;

    public Profile(Uri picture) {
        this.picture = picture;
    }

    public static Profile getCurrentProfile() {
        return current;
    }

    public static void setCurrentProfile(Profile profile) {
        current = profile;
    }

    /** The account has one picture; it is given whatever size is asked. */
    public Uri getProfilePictureUri(int width, int height) {
        return picture;
    }
}
