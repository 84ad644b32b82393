/*
 * Drives the app's social log-in buttons end to end under Robolectric, with AppHost running the
 * activities and the main looper, and then asks the backend what it recorded. Each test sets the
 * account the chosen sign-in returns, opens the login page and clicks a button. It answers the
 * sign-in screen the app started through signInScreen, fills in any dialog that asks for details,
 * and reads the user back through registered by register type and user id. The last test calls
 * register first, so that all three services find the user already known.
 */
package com.zendaza.argo.Activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.gson.JsonObject;
import com.kakao.sdk.user.UserApiClient;
import com.kakao.sdk.user.model.Account;
import com.kakao.sdk.user.model.User;
import com.zendaza.argo.AppHost;
import com.zendaza.argo.BackendClient;
import com.zendaza.argo.Dialog.InputGenderDialog;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import javax.imageio.ImageIO;

/** Facebook, Google and Kakao log-in through their stand-ins: known users log in, new ones are registered. */
@RunWith(RobolectricTestRunner.class)
public class SnsLoginTest {
    private final LoginSteps s = new LoginSteps();
    private final AppHost host = s.host;
    /**
     * The id lies between 1,000,000,000 and 3,147,483,646, so it always has ten digits and parses
     * as a long for the Kakao user; JUnit builds a new instance for each test, so each test gets
     * its own id.
     */
    private final String id = Long.toString(1_000_000_000L + new Random().nextInt(Integer.MAX_VALUE));

    @Before
    public void setUp() {
        // Logging out first means the test begins with no Facebook session, so the button has to
        // start a sign-in.
        LoginManager.getInstance().logOut();
        s.country("us");
    }

    /** The user signs in on the SDK's screen the app started (Google's hands back the account in its intent). */
    private void signInScreen(String action) {
        // The sign-in request is the last intent the host kept as leaving the app.
        Intent asked = host.external.get(host.external.size() - 1);
        assertEquals(action, asked.getAction());
        // The request is answered with itself as the result data, so the app reads the account
        // from that same intent; advance(0) then lets the app handle the result.
        shadowOf(host.current()).receiveResult(asked, Activity.RESULT_OK, asked);
        host.advance(0);
    }

    /**
     * Asks the backend for the user registered under that type and id; the tests read userName,
     * email, birthYear, genderCode, userCallNumber and phoneCertified from the answer.
     */
    private static JsonObject registered(String type, String userId) {
        return BackendClient.call("POST", "api/user/external/check", "userId", userId, "registerType", type, "appType", "Yaja", "imei", "t");
    }

    /**
     * Registers a user straight with the backend, so the app's log-in with the same type and id
     * finds it known; the name, birth year and gender are fixed.
     */
    private static void register(String type, String userId) {
        BackendClient.call("POST", "api/user/external/regist", "userId", userId, "userName", "Known", "email", userId + "@sns.example",
                "birthYear", "1990", "genderCode", "M", "languageCode", "en", "countryCode", "US", "timezone", "UTC",
                "registerType", type, "appType", "Yaja", "imei", "t");
    }

    @Test
    public void newFacebookUserGivesTheBirthYearAndItsPictureIsSent() throws Exception {
        // Each field carries the permission it needs; birthday needs user_birthday and gender
        // needs user_gender.
        LoginManager.ACCOUNT = new String[][]{{"id", id, ""}, {"first_name", "Robin", ""}, {"email", id + "@fb.example", "email"},
                {"birthday", "03/14/1996", "user_birthday"}, {"gender", "female", "user_gender"}};
        s.loginPage();
        host.click(R.id.facebook_join_btn);
        signInScreen("com.facebook.katana.ProxyAuth");
        host.until(() -> host.dialog() instanceof InputGenderDialog, 10000);
        Dialog ask = host.dialog();                     // no birthday without user_birthday: only the year is asked
        assertEquals(View.GONE, ask.findViewById(R.id.input_gender_group).getVisibility());
        s.pickBirthYear(ask.findViewById(R.id.input_birth_year), "1994");
        ask.findViewById(R.id.input_confirm).performClick();
        s.throughGuide();

        JsonObject user = registered("FACEBOOK", id);
        assertEquals("Robin", user.get("userName").getAsString());
        assertEquals(id + "@fb.example", user.get("email").getAsString());
        assertEquals("1994", user.get("birthYear").getAsString());
        // The gender group was hidden and no gender was picked, and the user is expected to be
        // stored with U.
        assertEquals("U", user.get("genderCode").getAsString());
        assertEquals("TYPE_FACEBOOK", Utils.getSharedPrefString(s.app.getString(R.string.pref_login_type)));
        // The picture the app cached as facebook_picture.png must match, byte for byte, what the
        // server returns as the new call number's profile image.
        assertArrayEquals(Files.readAllBytes(new File(s.app.getCacheDir(), "facebook_picture.png").toPath()),
                BackendClient.request("GET", "api/user/profile/img", "userCallNumber", user.get("userCallNumber").getAsString()));
    }

    @Test
    public void newGoogleUserGivesGenderAndBirthYear() {
        GoogleSignInClient.ID = id;
        GoogleSignInClient.EMAIL = id + "@gmail.example";
        GoogleSignInClient.DISPLAY_NAME = "Jamie";
        s.loginPage();
        // With the country us from setUp, the Kakao button is hidden; with kr it shows, as the
        // Kakao test checks.
        assertEquals(View.GONE, host.current().findViewById(R.id.kakao_join_btn).getVisibility());
        host.click(R.id.google_join_btn);
        signInScreen("com.google.android.gms.auth.GOOGLE_SIGN_IN");
        host.until(() -> host.dialog() instanceof InputGenderDialog, 10000);
        Dialog ask = host.dialog();
        ask.findViewById(R.id.input_gender_male).performClick();
        s.pickBirthYear(ask.findViewById(R.id.input_birth_year), "1992");
        ask.findViewById(R.id.input_confirm).performClick();
        s.throughGuide();

        JsonObject user = registered("GOOGLE", id);
        assertEquals("Jamie", user.get("userName").getAsString());
        assertEquals("M", user.get("genderCode").getAsString());
        assertEquals("1992", user.get("birthYear").getAsString());
        assertEquals("TYPE_GOOGLE", Utils.getSharedPrefString(s.app.getString(R.string.pref_login_type)));
    }

    @Test
    public void newKakaoUserInKoreaIsRegisteredWithItsPictureAndPassesTheIdentityCheck() throws Exception {
        s.country("kr");
        File picture = File.createTempFile("kakao", ".jpg");
        // A 64x64 JPEG written to a temporary file gives the profile picture URL a real file to
        // fetch.
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "jpg", picture);
        UserApiClient.ACCOUNT = new User(Long.parseLong(id), new Account(new Account.Profile("Minjun", picture.toURI().toString()),
                id + "@kakao.example", Account.AgeRange.AGE_20_29, "0714", Account.Gender.MALE));
        s.loginPage();
        assertEquals(View.VISIBLE, host.current().findViewById(R.id.kakao_join_btn).getVisibility());
        host.click(R.id.kakao_join_btn);                 // the age range and gender are given: nothing is asked
        // The birth year comes from this checked date, not from the account's age range, so
        // 19990714 gives 1999.
        s.identify("19990714", "0", "01055556666");
        s.throughGuide();

        JsonObject user = registered("KAKAOTALK", id);
        String number = user.get("userCallNumber").getAsString();
        assertEquals("1999", user.get("birthYear").getAsString());      // the checked one
        assertEquals("M", user.get("genderCode").getAsString());
        assertTrue(user.get("phoneCertified").getAsBoolean());
        assertArrayEquals(Files.readAllBytes(picture.toPath()), BackendClient.request("GET", "api/user/profile/img", "userCallNumber", number));
        assertEquals("TYPE_KAKAOTALK", Utils.getSharedPrefString(s.app.getString(R.string.pref_login_type)));
    }

    @Test
    public void knownUsersOfEachServiceLogInStraightToTheMainScreen() {
        // Korea is chosen so that the Kakao button is shown next to the other two.
        s.country("kr");
        // The f and g prefixes keep the three users' ids apart while sharing the random part;
        // Kakao takes the plain numeric id.
        LoginManager.ACCOUNT = new String[][]{{"id", "f" + id, ""}, {"first_name", "Robin", ""}};
        GoogleSignInClient.ID = "g" + id;
        UserApiClient.ACCOUNT = new User(Long.parseLong(id), new Account(new Account.Profile("Minjun", null), null, null, null, null));
        register("FACEBOOK", "f" + id);
        register("GOOGLE", "g" + id);
        register("KAKAOTALK", id);
        s.loginPage();
        // One login page serves all three services: after each log-in the test logs out and waits
        // for the login page before clicking the next button.
        for (String type : new String[]{"FACEBOOK", "GOOGLE", "KAKAOTALK"}) {
            if (type.equals("FACEBOOK")) {
                host.click(R.id.facebook_join_btn);
                signInScreen("com.facebook.katana.ProxyAuth");
            } else if (type.equals("GOOGLE")) {
                host.click(R.id.google_join_btn);
                signInScreen("com.google.android.gms.auth.GOOGLE_SIGN_IN");
            } else {
                host.click(R.id.kakao_join_btn);
            }
            host.waitForMain(20000);
            // The call number saved on the phone must be the one the backend holds for that
            // service's id.
            assertEquals(registered(type, type.equals("FACEBOOK") ? "f" + id : type.equals("GOOGLE") ? "g" + id : id)
                    .get("userCallNumber").getAsString(), Utils.getSharedPrefString("myUserCallNumber"));
            assertEquals("TYPE_" + type, Utils.getSharedPrefString(s.app.getString(R.string.pref_login_type)));
            host.click(R.id.main_drawer_logout_btn);     // the next one logs in on the same phone
            host.waitFor(LoginActivity.class, 10000);
            // Waiting until the login button exists and no dialog shows makes the next click land
            // on the login page.
            host.until(() -> host.current().findViewById(R.id.btn_login) != null && host.dialog() == null, 10000);
        }
    }
}
