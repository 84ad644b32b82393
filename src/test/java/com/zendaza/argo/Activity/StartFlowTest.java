/*
 * Starts the app from SplashActivity under AppHost and checks the steps before log-in: the launch
 * setup, the permission request, the consent page and its policy pages. The SIM country set
 * through country picks the path: us goes straight to LoginActivity, while kr goes first to
 * PrivacyAndTermsActivity. Consent is stored in the ArgoPrivacyAndTermsPrefs preference file, so a
 * declined launch asks again.
 */
package com.zendaza.argo.Activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.zendaza.argo.AppHost;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Launch, permissions, consent and policy pages (the start of the app, before any server answers). */
@RunWith(RobolectricTestRunner.class)
public class StartFlowTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private AppHost host;

    @Before
    public void setUp() {
        // A new AppHost for each test grants the permissions and clears the app's static state, as
        // a new process would.
        host = new AppHost();
        ArgoConstants.OAUTH_API_URL = "http://127.0.0.1:9/oauth/token";   // nothing answers there
    }

    private void country(String iso) {
        // The test after it expects the launch to turn us into the network country code US.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso(iso);
    }

    @Test
    public void launchPreparesTheAppAndOpensLoginWhichRetriesWithoutServer() {
        country("us");
        // A badge count of 7 set before launch must read 0 afterwards, showing that the launch
        // clears it.
        Utils.putSharedPrefInt(app.getString(R.string.pref_launcher_bagde_counter), 7);
        Activity splash = host.launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));

        assertEquals(0, Utils.getSharedPrefInt(app.getString(R.string.pref_launcher_bagde_counter)));
        assertEquals("US", ArgoConstants.NETWORK_COUNTRY_CODE);
        assertNotNull(ArgoConstants.LANGUAGE_CODE);
        assertNotNull(((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel(ArgoConstants.NOTIFICATION_CHANNEL_ID));
        // All five permissions must be asked in this order in a single request; AppHost grants all
        // of them unless told otherwise.
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
                        Manifest.permission.READ_PHONE_STATE, Manifest.permission.BLUETOOTH_CONNECT,
                        Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(splash).getLastRequestedPermission().requestedPermissions);

        host.waitFor(LoginActivity.class, 5000);
        // With no token server the login page shows the retry toast, and then every screen
        // finishes, leaving no current activity.
        host.until(() -> app.getString(R.string.LN_RETRY).equals(ShadowToast.getTextOfLatestToast()), 10000);
        host.until(() -> host.current() == null, 5000);
    }

    @Test
    public void aDeniedPermissionOpensTheAppSettings() {
        country("us");
        // Every permission result is then answered as denied (-1), so the app shows the deny
        // toast, sends its settings page out as an outside intent and finishes.
        host.grantPermissions = false;
        host.launchApp();
        assertEquals(app.getString(R.string.LN_LOGIN_DENY_AUTHORITY), ShadowToast.getTextOfLatestToast());
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", host.external.get(0).getAction());
        assertEquals(null, host.current());
    }

    @Test
    public void koreaAsksForConsentOnceAllThreeAreTicked() {
        country("kr");
        host.launchApp();
        host.waitFor(PrivacyAndTermsActivity.class, 3000);
        Activity terms = host.current();
        // Continue stays disabled until all three boxes are ticked.
        assertFalse(terms.findViewById(R.id.privacy_continue).isEnabled());

        host.click(R.id.privacy_check_all_container);
        assertTrue(terms.findViewById(R.id.privacy_check_adult).isSelected());
        assertTrue(terms.findViewById(R.id.privacy_check_terms).isSelected());
        assertTrue(terms.findViewById(R.id.privacy_check_privacy).isSelected());
        assertTrue(terms.findViewById(R.id.privacy_continue).isEnabled());
        // Unticking any one box disables Continue again; the second click ticks it back.
        host.click(R.id.privacy_check_terms);
        assertFalse(terms.findViewById(R.id.privacy_continue).isEnabled());
        host.click(R.id.privacy_check_terms);

        host.click(R.id.privacy_continue);
        host.waitFor(LoginActivity.class, 3000);
        assertTrue(app.getSharedPreferences("ArgoPrivacyAndTermsPrefs", 0).getBoolean("PrivacyAndTerms", false));
    }

    @Test
    public void decliningConsentEndsTheLaunchAndAsksAgainNextTime() {
        country("kr");
        host.launchApp();
        // Finishing the consent page, as backing out would, ends the launch with nothing saved, so
        // the next launch shows the page again.
        host.waitFor(PrivacyAndTermsActivity.class, 3000).finish();
        host.until(() -> host.current() == null, 3000);
        assertFalse(app.getSharedPreferences("ArgoPrivacyAndTermsPrefs", 0).getBoolean("PrivacyAndTerms", false));

        host.launchApp();
        host.waitFor(PrivacyAndTermsActivity.class, 3000);
    }

    @Test
    public void morePagesShowTheTermsAndThePolicy() {
        country("kr");
        host.launchApp();
        host.waitFor(PrivacyAndTermsActivity.class, 3000);

        // Each more link opens PrivacyWebViewActivity with url and title extras; finishing that
        // page returns to the consent page.
        host.click(R.id.privacy_more_terms);
        Activity page = host.waitFor(PrivacyWebViewActivity.class, 3000);
        assertEquals(ArgoConstants.TERMS_SERVICE_URL, page.getIntent().getStringExtra("url"));
        assertEquals(app.getString(R.string.LN_TERM_TERM_SERVICE), page.getIntent().getStringExtra("title"));
        page.finish();
        host.waitFor(PrivacyAndTermsActivity.class, 3000);

        host.click(R.id.privacy_more_privacy);
        page = host.waitFor(PrivacyWebViewActivity.class, 3000);
        assertEquals(ArgoConstants.PRIVACY_POLICY_URL, page.getIntent().getStringExtra("url"));
        assertEquals(app.getString(R.string.LN_TERM_PRIVACY_POLICY), page.getIntent().getStringExtra("title"));
    }
}
