// Stand-in for the Kakao SDK's UserApiClient: signs in the one Kakao account it holds (the user
// agrees at once) and answers "me" with it while signed in. Answers come later on the main thread.
package com.kakao.sdk.user;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.kakao.sdk.auth.model.OAuthToken;
import com.kakao.sdk.user.model.Account;
import com.kakao.sdk.user.model.User;

import java.util.UUID;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public class UserApiClient {

    /** The account; a test may put another. */
    public static User ACCOUNT = new User(3012345678L, new Account(
            new Account.Profile("Minjun", null), "minjun.kakao.tester@example.com",
            Account.AgeRange.AGE_20_29, "0714", Account.Gender.MALE));

    private static final UserApiClient instance = new UserApiClient();

    private OAuthToken token;

    public static UserApiClient getInstance() {
        return instance;
    }

    /** KakaoTalk login needs the KakaoTalk app on the device. */
    public boolean isKakaoTalkLoginAvailable(Context context) {
        return context.getPackageManager().getLaunchIntentForPackage("com.kakao.talk") != null;
    }

    public void loginWithKakaoTalk(Context context, Function2<OAuthToken, Throwable, Unit> callback) {
        loginWithKakaoAccount(context, callback);
    }

    public void loginWithKakaoAccount(Context context, Function2<OAuthToken, Throwable, Unit> callback) {
        OAuthToken newToken = new OAuthToken(UUID.randomUUID().toString());
        new Handler(Looper.getMainLooper()).post(() -> {
            token = newToken;
            callback.invoke(newToken, null);
        });
    }

    public void me(Function2<User, Throwable, Unit> callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (token == null) {
                callback.invoke(null, new IllegalStateException("TokenNotFound: no access token, log in first"));
            } else {
                callback.invoke(ACCOUNT, null);
            }
        });
    }
}
