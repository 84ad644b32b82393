package com.zendaza.argo.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonObject;
import com.zendaza.argo.AppHost;
import com.zendaza.argo.BackendClient;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.R;

import org.robolectric.RuntimeEnvironment;

import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Steps of the account screens shared by the account tests: the log-in page, its dialogs, the guide, the identity page. */
class LoginSteps {
    final Context app = RuntimeEnvironment.getApplication();
    final AppHost host = new AppHost();

    /** The phone's SIM country; Korea also gets its consent given (its flow is StartFlowTest's). */
    void country(String iso) {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso(iso);
        app.getSharedPreferences("ArgoPrivacyAndTermsPrefs", 0).edit().putBoolean("PrivacyAndTerms", true).commit();
    }

    /** Launches the app and waits for the log-in page. */
    LoginActivity loginPage() {
        host.launchApp();
        LoginActivity login = host.waitFor(LoginActivity.class, 5000);
        host.until(() -> login.findViewById(R.id.btn_login) != null && host.dialog() == null, 10000);
        return login;
    }

    /** Opens the e-mail form in log-in or sign-up mode and types into it. */
    void emailForm(boolean signUp, String email, String password) {
        host.click(R.id.email_join_btn);
        ((Switch) host.current().findViewById(R.id.sign_switch)).setChecked(!signUp);
        ((EditText) host.current().findViewById(R.id.login_email)).setText(email);
        ((EditText) host.current().findViewById(R.id.login_pwd)).setText(password);
    }

    /** Taps the view that opens BirthYearSelectDialog, then the year in its list. */
    void pickBirthYear(View opener, String year) {
        opener.performClick();
        host.advance(0);
        ListView list = host.dialog().findViewById(R.id.year_list);
        @SuppressWarnings("unchecked")
        int position = ((ArrayAdapter<String>) list.getAdapter()).getPosition(year);
        list.performItemClick(null, position, position);
        host.advance(0);
    }

    String dialogText(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** The guide after a sign-up: three pages, the start button only on the last, which opens the main screen. */
    MainActivity throughGuide() {
        ViewPager guide = host.waitFor(LoginActivity.class, 15000).findViewById(R.id.login_guide);
        host.until(() -> guide.getVisibility() == View.VISIBLE, 15000);
        assertEquals(3, guide.getAdapter().getCount());
        guide.setCurrentItem(2, false);
        host.advance(100);
        View start = null;
        for (int i = 0; i < guide.getChildCount(); i++) {
            View page = guide.getChildAt(i);
            boolean last = page.findViewById(R.id.navigator_page3).isSelected();
            assertEquals(last, page.findViewById(R.id.start_argo_text).getVisibility() == View.VISIBLE);
            if (last) start = page.findViewById(R.id.start_argo_text);
        }
        start.performClick();
        return host.waitForMain(15000);
    }

    /** The identity page: it loads the check page, whose form hands its message to the page's "android" interface. */
    IdentifyVerificationActivity identify(String birthDate, String gender, String phone) throws Exception {
        IdentifyVerificationActivity check = host.waitFor(IdentifyVerificationActivity.class, 15000);
        WebView web = check.findViewById(R.id.webview);
        assertEquals(ArgoConstants.KMC_AUTH_URL, shadowOf(web).getLastLoadedUrl());
        String page = new String(new URL(ArgoConstants.KMC_AUTH_URL).openStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(page.contains("[\"Y\", n.value, \"\", p.value, \"0\", b.value, g.value].join(\"/\")"));
        assertTrue(page.contains("postMessage(\"command=kmcAuth&data=\" + d)"));
        String data = String.join("/", "Y", "Tester", "", phone, "0", birthDate, gender);
        IdentifyVerificationActivity.WebAppInterface bridge =
                (IdentifyVerificationActivity.WebAppInterface) shadowOf(web).getJavascriptInterface("android");
        // the WebView calls its interfaces on a thread of its own
        Thread bridgeThread = new Thread(() -> bridge.postMessage("command=kmcAuth&data=" + data), "JavaBridge");
        bridgeThread.start();
        bridgeThread.join();
        host.advance(0);
        return check;
    }

    static JsonObject userInfo(String callNumber) {
        return BackendClient.call("GET", "api/user/info", "userCallNumber", callNumber);
    }
}
