/*
 * Drives the real app under Robolectric against a live back end, covering the start without a
 * network, e-mail log-in and sign-up, the refusals of wrong, paused, suspended and deleted
 * accounts, the Korean identity check and log-out. LoginSteps supplies the screen steps and the
 * shared AppHost, SignedIn gives a ready logged-in user, and BackendClient creates, changes and
 * reads accounts directly, so each test can set up a server state and then check both the screens
 * and what was stored in preferences, the local database and the back end.
 */
package com.zendaza.argo.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;
import com.zendaza.argo.AppHost;
import com.zendaza.argo.BackendClient;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.R;
import com.zendaza.argo.SignedIn;
import com.zendaza.argo.Utils.DBHelper;
import com.zendaza.argo.Utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.UUID;

/** Log-in bootstrap, e-mail sign-up and log-in, the identity check in Korea, log-out. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * The host is taken from the steps object so that the steps and the test's own clicks and
     * waits act on the same running app.
     */
    private final LoginSteps s = new LoginSteps();
    private final AppHost host = s.host;

    /**
     * The first 8 characters of a random UUID give a new address on every run, so sign-ups never
     * meet an account left by an earlier run.
     */
    private static String freshEmail() {
        return "s" + UUID.randomUUID().toString().substring(0, 8) + "@test.example";
    }

    @Test
    public void withoutNetworkLoginSaysSoAndGoesNoFurther() {
        // Clearing the active network makes the connectivity check at start fail before any
        // request is made.
        shadowOf((ConnectivityManager) s.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        host.launchApp();
        LoginActivity login = host.waitFor(LoginActivity.class, 5000);
        host.advance(500);
        assertEquals(s.app.getString(R.string.LN_LOGIN_NETWORK_BAD), ShadowToast.getTextOfLatestToast());
        assertNull(ArgoConstants.ACCESS_TOKEN);
        // The form's button is never found, which shows the log-in layout was not built after the
        // toast.
        assertNull(login.findViewById(R.id.btn_login));
    }

    @Test
    public void emailLogInStoresTheUserAndTheNextLaunchSkipsTheForm() {
        SignedIn user = new SignedIn("M", 1990);
        MainActivity main = user.start();
        assertNotNull(ArgoConstants.ACCESS_TOKEN);
        assertEquals(user.account.callNumber, Utils.getSharedPrefString("myUserCallNumber"));
        assertEquals(user.account.email, Utils.getSharedPrefString("loginEmail"));
        assertEquals("TYPE_NORMAL", Utils.getSharedPrefString(s.app.getString(R.string.pref_login_type)));
        assertTrue(Utils.getSharedPrefBoolean("AutoLogin"));
        assertEquals("1990", DBHelper.getInstance().getUser(user.account.callNumber).getBirthYear());

        // The stored user should now carry the second launch past the form.
        main.finish();                                   // the app is closed, and started again
        // Running the queued main-looper work lets the finish complete before a second host starts
        // the app.
        user.host.advance(0);
        AppHost again = new AppHost();
        again.launchApp();
        // A one-element array lets the lambda keep a flag it can change; the |= keeps it true once
        // the button has appeared in any poll, even if the screen later moves on.
        boolean[] form = {false};
        again.until(() -> {
            form[0] |= again.current() != null && again.current().findViewById(R.id.btn_login) != null;
            return again.current() instanceof MainActivity;
        }, 20000);
        assertFalse(form[0]);
        assertEquals(user.account.callNumber, ArgoConstants.MY_CALL_NUMBER);
    }

    @Test
    public void emailSignUpStoresTheAccountThenTheGuideOpensTheMainScreen() {
        s.country("us");
        s.loginPage();
        String email = freshEmail();
        s.emailForm(true, email, "pw1234");
        // The birth year is required; the next test shows that leaving it out is refused.
        s.pickBirthYear(host.current().findViewById(R.id.join_birth), "1995");
        host.click(R.id.btn_sign_up);                   // female (the radio left as it is) is sent as "U"
        s.throughGuide();

        // The account is read back from the back end with the same e-mail and password to check
        // what sign-up sent.
        JsonObject user = BackendClient.call("POST", "api/user/check", "email", email, "password", "pw1234", "appType", "Yaja", "imei", "t");
        String number = user.get("userCallNumber").getAsString();
        assertEquals("1995", user.get("birthYear").getAsString());
        assertEquals("U", user.get("genderCode").getAsString());
        assertEquals("US", user.get("countryCode").getAsString());
        assertEquals(number, Utils.getSharedPrefString("myUserCallNumber"));
        assertEquals(email, Utils.getSharedPrefString("loginEmail"));
        assertTrue(Utils.getSharedPrefBoolean("AutoLogin"));
        assertEquals(email, DBHelper.getInstance().getUser(number).getEmail());
    }

    @Test
    public void signUpRefusesEmptyFieldsAndATakenEmail() {
        BackendClient.Account taken = BackendClient.newAccount("M", 1990);
        s.loginPage();
        // An empty e-mail is refused first, with its own toast.
        s.emailForm(true, "", "pw1234");
        host.click(R.id.btn_sign_up);
        assertTrue(ShadowToast.showedToast(s.app.getString(R.string.LN_LOGIN_INPUT_EMAIL)));

        s.emailForm(true, freshEmail(), "pw1234");
        host.click(R.id.btn_sign_up);
        // With no birth year two toasts appear: showedToast finds the birth-year one among all
        // shown, while the general one is the latest.
        assertEquals(s.app.getString(R.string.LN_LOGIN_INFO_CORRECT), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowToast.showedToast(s.app.getString(R.string.LN_LOGIN_BIRTH_NO_YEAR)));

        // The taken e-mail gets a different password and a complete form, so only the duplicate
        // address can cause the refusal.
        s.emailForm(true, taken.email, "other1");
        s.pickBirthYear(host.current().findViewById(R.id.join_birth), "1990");
        ((RadioButton) host.current().findViewById(R.id.radio_gender_male)).setChecked(true);
        host.click(R.id.btn_sign_up);
        // The duplicate is only known after the back end answers, so the test polls for the toast
        // rather than checking it at once.
        host.until(() -> s.app.getString(R.string.LN_LOGIN_INFO_EXIST).equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertTrue(host.current() instanceof LoginActivity);
    }

    /** Logs in through the form and returns what the app's refusal dialog says; its OK closes the app. */
    private String refusal(String email, String password) {
        // A null current screen means the previous refusal's OK closed the app, so a new log-in
        // page is needed.
        if (host.current() == null) {
            // The app stores a user before it looks at its state, so the refused one would log in again by
            // itself: the next user starts on a phone whose app data was cleared.
            PreferenceManager.getDefaultSharedPreferences(s.app).edit().clear().commit();
            s.loginPage();
        }
        s.emailForm(false, email, password);
        host.click(R.id.btn_login);
        // The dialog appears only after the back end's answer, hence the wait of up to ten
        // seconds.
        host.until(() -> host.dialog() instanceof AlertDialog, 10000);
        AlertDialog dialog = (AlertDialog) host.dialog();
        String text = s.dialogText(dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waiting until no screen remains proves the OK closed the app, which the next call relies
        // on.
        host.until(() -> host.current() == null, 5000);
        return text;
    }

    @Test
    public void wrongPasswordsAndStoppedOrLeftAccountsAreRefused() throws Exception {
        BackendClient.Account user = BackendClient.newAccount("M", 1990);
        s.loginPage();
        s.emailForm(false, user.email, "wrong1");
        host.click(R.id.btn_login);
        // A wrong password on an existing account gets the same toast as an unknown e-mail.
        host.until(() -> s.app.getString(R.string.LN_LOGIN_INFO_CORRECT).equals(ShadowToast.getTextOfLatestToast()), 10000);
        // Without the reset the next wait would pass at once on this toast instead of waiting for
        // the second attempt's.
        ShadowToast.reset();
        s.emailForm(false, freshEmail(), "pw12345");
        host.click(R.id.btn_login);
        host.until(() -> s.app.getString(R.string.LN_LOGIN_INFO_CORRECT).equals(ShadowToast.getTextOfLatestToast()), 10000);
        // Neither failure leaves the log-in screen.
        assertTrue(host.current() instanceof LoginActivity);

        // paused: the end of the pause in the user's own time zone, and the reason
        String email = freshEmail();
        // The paused account is registered with the Asia/Seoul time zone, which the expected
        // dialog text uses to show the end of the pause.
        String paused = BackendClient.call("POST", "api/user/regist", "email", email, "password", "pw12345", "birthYear", "1990",
                "genderCode", "M", "languageCode", "ko", "countryCode", "KR", "timezone", "Asia/Seoul", "appType", "Yaja", "imei", "t")
                .get("userCallNumber").getAsString();
        // A three-day pause with a report code; the back end returns its end as a GMT timestamp
        // string.
        String until = BackendClient.call("POST", "admin/user/suspend", "userCallNumber", paused, "days", "3", "reportCode", "IMPROPER_PHOTO")
                .get("accountPauseStopDateGMT").getAsString();
        // The GMT end is re-shown in Seoul time, nine hours ahead, so an end of 15:00:00 GMT reads
        // as 00:00:00 on the next day.
        SimpleDateFormat gmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        SimpleDateFormat seoul = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        seoul.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));
        // The expected text is the stop message, a blank line, the end of the pause in brackets,
        // another blank line and the reported reason.
        assertEquals(s.app.getString(R.string.LN_FRIEND_STOP_USER) + "\n\n ( ... ~ " + seoul.format(gmt.parse(until)) + " )\n\n : "
                + s.app.getString(R.string.LN_MSG_IMPROPER_PHOTO), refusal(email, "pw12345"));

        BackendClient.Account suspended = BackendClient.newAccount("M", 1990);
        // A suspension set by status alone has no end or reason, so the dialog shows the stop
        // message only.
        BackendClient.call("POST", "admin/user/status", "userCallNumber", suspended.callNumber, "userStatus", "SUSPEND");
        assertEquals(s.app.getString(R.string.LN_FRIEND_STOP_USER), refusal(suspended.email, suspended.password));

        BackendClient.Account left = BackendClient.newAccount("M", 1990);
        // A deleted account gets the leave message instead.
        BackendClient.call("POST", "api/user/delete", "userCallNumber", left.callNumber);
        assertEquals(s.app.getString(R.string.LN_FRIEND_LEAVE_USER), refusal(left.email, left.password));
    }

    @Test
    public void koreanSignUpPassesTheIdentityCheckWhichStoresTheGender() throws Exception {
        s.country("kr");
        s.loginPage();
        String email = freshEmail();
        s.emailForm(true, email, "pw1234");
        s.pickBirthYear(host.current().findViewById(R.id.join_birth), "1988");
        host.click(R.id.btn_sign_up);
        // The identity check answers with a full birth date, a gender digit and a phone number.
        s.identify("19880512", "1", "01012345678");
        s.throughGuide();

        JsonObject user = LoginSteps.userInfo(Utils.getSharedPrefString("myUserCallNumber"));
        assertEquals(email, user.get("email").getAsString());
        // The gender is taken from the identity check: with digit "1" the account ends up stored
        // as "F".
        assertEquals("F", user.get("genderCode").getAsString());
        assertTrue(user.get("phoneCertified").getAsBoolean());
    }

    @Test
    public void theIdentityCheckRefusesTheUnderNineteen() throws Exception {
        s.country("kr");
        LoginActivity login = s.loginPage();
        s.emailForm(true, freshEmail(), "pw1234");
        s.pickBirthYear(host.current().findViewById(R.id.join_birth), "1988");
        host.click(R.id.btn_sign_up);
        // A birth date of 1 January eighteen years back puts the age at most at 18, below the 19
        // the dialog requires.
        int year = Calendar.getInstance().get(Calendar.YEAR) - 18;
        IdentifyVerificationActivity check = s.identify(year + "0101", "0", "01087654321");
        Dialog dialog = host.dialog();
        assertEquals("이 앱은 청소년이용불가 앱으로\n만 19세 미만인 사람은 이용할 수 없습니다.", s.dialogText(dialog));
        ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work queued by the dialog's button.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(check.isFinishing());                 // by finishAffinity, which on a phone also ends the log-in page
        login.finish();                                  // below it (Robolectric's ends the caller only)
        host.until(() -> host.current() == null, 5000);

        JsonObject user = LoginSteps.userInfo(Utils.getSharedPrefString("myUserCallNumber"));
        // The refused check stores nothing: the gender stays "U" and the phone stays uncertified.
        assertEquals("U", user.get("genderCode").getAsString());
        assertFalse(user.get("phoneCertified").getAsBoolean());
    }

    @Test
    public void logOutFromTheDrawerAndFromTheSettings() {
        SignedIn user = new SignedIn("M", 1990);
        user.start();
        AppHost h = user.host;
        // The drawer's log-out is the first of the two paths tested.
        h.click(R.id.main_drawer_logout_btn);
        LoginActivity login = h.waitFor(LoginActivity.class, 10000);
        assertFalse(Utils.getSharedPrefBoolean("AutoLogin"));
        assertNull(Utils.getSharedPrefString("myUserCallNumber"));
        // Only the e-mail survives the log-out; the call number, auto-login flag and local user
        // row are removed.
        assertEquals(user.account.email, Utils.getSharedPrefString("loginEmail"));   // kept for the e-mail log-in
        assertNull(DBHelper.getInstance().getUser(user.account.callNumber));

        // Waiting for the form with no dialog open ensures the page is ready before typing.
        h.until(() -> login.findViewById(R.id.btn_login) != null && h.dialog() == null, 10000);
        assertEquals(user.account.email, ((EditText) login.findViewById(R.id.login_email)).getText().toString());
        ((EditText) login.findViewById(R.id.login_pwd)).setText(user.account.password);
        // Logging in again is needed so that the second log-out, from the settings, starts from a
        // signed-in app.
        h.click(R.id.btn_login);
        h.waitForMain(20000);
        // the launch registers the device again (else its token could reach the back end after the log-out's)
        h.until(() -> !BackendClient.call("GET", "api/user/device", "userCallNumber", user.account.callNumber)
                .get("deviceToken").getAsString().isEmpty(), 10000);

        // The second log-out goes through the settings tab.
        h.click(R.id.main_tab_setting);
        h.click(R.id.setting_menu_logout);
        h.until(() -> h.current() instanceof LoginActivity && h.current().findViewById(R.id.btn_login) != null, 10000);
        assertFalse(Utils.getSharedPrefBoolean("AutoLogin"));
        // The settings log-out empties the device token on the back end.
        assertEquals("", BackendClient.call("GET", "api/user/device", "userCallNumber", user.account.callNumber)
                .get("deviceToken").getAsString());
    }

    @Test
    public void aLogOutAnsweredAfterTheMainScreenWentAway() throws Exception {
        SignedIn user = new SignedIn("M", 1990);
        MainActivity main = user.start();
        AppHost h = user.host;
        h.click(R.id.main_tab_setting);
        // The click is made directly on the view so the test does not also run the main looper,
        // which would handle the answer too early.
        main.findViewById(R.id.setting_menu_logout).performClick();            // the answer waits on the main looper
        // Polling the back end with Thread.sleep waits for the log-out request to be served while
        // the main looper stays untouched.
        while (!BackendClient.call("GET", "api/user/device", "userCallNumber", user.account.callNumber)
                .get("deviceToken").getAsString().isEmpty()) Thread.sleep(20);
        h.front().pause().stop().destroy();                                    // the system closes the screen first
        // Advancing the looper now delivers the log-out's answer after the main screen was
        // destroyed; auto-login must still be switched off.
        h.advance(1000);
        assertFalse(Utils.getSharedPrefBoolean("AutoLogin"));
    }
}
