/*
 * Creates a host account through the admin endpoint with checkCycle and checkTime both 1, then
 * puts it in a random call through InCall. Polls the back end's admin user log for an uploaded
 * screenshot, hangs up from the app and waits for the host/matching/result record. log and
 * matchingResult read that log, and tearDown closes the call when one was made.
 */
package com.zendaza.argo.Fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zendaza.argo.BackendClient;
import com.zendaza.argo.R;
import com.zendaza.argo.SignedIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

/** A host's random call: the screenshot its check options ask for, and the call's times when it ends. */
@RunWith(RobolectricTestRunner.class)
public class HostCallTest {
    /**
     * Stays null if the InCall constructor throws, so tearDown checks it first.
     */
    private InCall c;

    @After
    public void tearDown() throws Exception {
        if (c != null) c.close();
    }

    private static JsonObject log(String callNumber) {
        return BackendClient.call("GET", "admin/user/log", "userCallNumber", callNumber);
    }

    /**
     * Returns the first record of the host/matching/result kind, or null while none exists, so
     * until can poll it.
     */
    private static JsonObject matchingResult(String callNumber) {
        for (JsonElement r : log(callNumber).getAsJsonArray("records"))
            if (r.getAsJsonObject().get("kind").getAsString().equals("host/matching/result")) return r.getAsJsonObject();
        return null;
    }

    @Test
    public void aHostsCallUploadsAScreenshotAndReportsItsTimes() throws Exception {
        // The account is filled by hand because admin/host/create makes it, not newAccount's
        // sign-up.
        BackendClient.Account host = new BackendClient.Account();       // a host checked on every call, 1 s in
        host.email = "h" + UUID.randomUUID().toString().substring(0, 8) + "@test.example";
        host.password = "pw12345";
        host.callNumber = BackendClient.call("POST", "admin/host/create", "email", host.email, "password", host.password,
                "birthYear", "1998", "genderCode", "U", "languageCode", "en", "countryCode", "US", "checkCycle", "1",
                "checkTime", "1").get("userCallNumber").getAsString();
        c = new InCall(new SignedIn(host), "en");
        // Host accounts get a call number starting with Z from the back end.
        assertTrue(host.callNumber.startsWith("Z"));
        // The app's call pager picks up the checkTime of 1 set when the host was made.
        assertEquals(1, c.pager.getCheckTimeHigh());
        // Waits up to 10 s until the log holds exactly one screenshot.
        c.me.host.until(() -> log(host.callNumber).getAsJsonArray("screenShots").size() == 1, 10000);   // at least 5 s in
        assertTrue(log(host.callNumber).getAsJsonArray("screenShots").get(0).getAsInt() > 0);

        c.click(R.id.btn_disconnect);
        c.me.host.until(() -> matchingResult(host.callNumber) != null, 5000);
        JsonObject result = matchingResult(host.callNumber);
        // Both dates are 14-digit strings of equal length, so comparing them as text orders them
        // as the numbers do.
        assertTrue(result.get("startDate").getAsString().matches("\\d{14}"));
        assertTrue(result.get("endDate").getAsString().compareTo(result.get("startDate").getAsString()) >= 0);
    }
}
