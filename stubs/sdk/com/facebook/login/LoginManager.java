// Stand-in for the Facebook SDK's LoginManager: signs in the one Facebook account it holds. The
// login screen is the activity it starts; RESULT_OK from it signs in, anything else cancels.
package com.facebook.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.Profile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class LoginManager {

    /** The account: Graph field, value, and the permission the field needs ("" = public profile). A test may put another. */
    public static String[][] ACCOUNT = {
            {"id", "100004213370001", ""},
            {"first_name", "Alex", ""},
            {"email", "alex.fb.tester@example.com", "email"},
            {"birthday", "03/14/1996", "user_birthday"},
            {"gender", "male", "user_gender"},
    };

    private static final int REQUEST_CODE = 64206;   // the SDK's login request code
    private static final LoginManager instance = new LoginManager();

    private Context context;
    private Set<String> permissions;

    public static LoginManager getInstance() {
        return instance;
    }

    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
        context = fragment.requireContext().getApplicationContext();
        this.permissions = new HashSet<>(permissions);
        Intent intent = new Intent("com.facebook.katana.ProxyAuth")
                .putStringArrayListExtra("permissions", new ArrayList<>(permissions));
        fragment.startActivityForResult(intent, REQUEST_CODE);
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(REQUEST_CODE, (resultCode, data) -> {
            if (resultCode != Activity.RESULT_OK) {
                callback.onCancel();
                return;
            }
            AccessToken token = new AccessToken(ACCOUNT[0][1], permissions);
            AccessToken.setCurrentAccessToken(token);
            Profile.setCurrentProfile(new Profile(picture()));
            callback.onSuccess(new LoginResult(token));
        });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }

    /** The account's picture: a plain grey square, written to the cache once. */
    private Uri picture() {
        File file = new File(context.getCacheDir(), "facebook_picture.png");
        if (!file.exists()) {
            Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.LTGRAY);
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return Uri.fromFile(file);
    }
}
