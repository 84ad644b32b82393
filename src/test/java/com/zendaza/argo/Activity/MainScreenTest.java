/*
 * Logs a fresh user into the main screen against the live back end and checks what start-up leaves
 * behind. The helper started() pre-hides the day's notice, launches MainActivity through the
 * SignedIn host, and waits until both command queues have drained and the prohibited-word sync
 * date exists. It is also reused by ProfileTest. Each test compares the app's in-memory cache
 * (DataCash), shared preferences and local database (DBHelper) with fresh GET responses from the
 * same back end. It also covers the notice and update dialogs across relaunches, and the cleanup
 * of old downloads and reports.
 */
package com.zendaza.argo.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zendaza.argo.BackendClient;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Dialog.NoticeDialog;
import com.zendaza.argo.Fragment.CallPagerFragment;
import com.zendaza.argo.Model.ServerInfo;
import com.zendaza.argo.Others.CustomViewPager;
import com.zendaza.argo.Others.DataCashKeys;
import com.zendaza.argo.Others.ItemContentManager;
import com.zendaza.argo.R;
import com.zendaza.argo.SignedIn;
import com.zendaza.argo.Utils.DBHelper;
import com.zendaza.argo.Utils.DataCash;
import com.zendaza.argo.Utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/** The main screen's start-up against the back end: page, launch sync, drawer header, housekeeping. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Robolectric's application context, used to resolve resource strings, colors and the package
     * name in every test.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /** Logs in with today's notice already hidden ("don't show today"), and waits for both sync batches. */
    static MainActivity started(SignedIn u) {
        // The hide date is stored as tomorrow's day, one day ahead of the clock. The pattern uses
        // Locale.US so the digits stay ASCII under any default locale.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        Utils.putSharedPrefString(RuntimeEnvironment.getApplication().getString(R.string.pref_ignore_notice_date),
                new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(tomorrow.getTime()));
        // The loop below only watches the two command queues after start() has returned, and gives
        // up after 15 s.
        MainActivity main = u.start();
        u.host.until(() -> main.mCmd_1.isEmpty() && main.mCmd_2.isEmpty()
                && DBHelper.getInstance().getSyncDate("PROHIBITED_WORDS") != null, 15000);
        return main;
    }

    /**
     * Parses the raw response bytes of a GET as JSON. Extra params are passed through to
     * BackendClient.request, for example "userCallNumber", number.
     */
    static JsonElement get(String path, String... params) {
        return JsonParser.parseString(new String(BackendClient.request("GET", path, params)));
    }

    @Test
    public void afterLogInTheCallPagerShowsWithTheServersDataAndTheDrawerShowsMe() {
        SignedIn u = new SignedIn("M", 1990);
        String me = u.account.callNumber, asker = BackendClient.newAccount("F", 1993).callNumber, blocker = BackendClient.newAccount("F", 1994).callNumber;
        BackendClient.call("POST", "api/friend/add", "userCallNumber", asker, "targetCallNumber", me);
        BackendClient.call("POST", "api/friend/status/change", "userCallNumber", blocker, "targetCallNumber", me, "friendStatusCode", "CUTOUT");
        BackendClient.call("POST", "api/user/likeit", "userCallNumber", me, "targetCallNumber", asker);
        MainActivity main = started(u);

        CustomViewPager pager = main.findViewById(R.id.main_view_pager);
        // Page 3 of the pager is the call pager, which start-up selects and marks its tab.
        assertEquals(3, pager.getCurrentItem());
        assertTrue(main.mSectionsPagerAdapter.getItem(3) instanceof CallPagerFragment);
        assertTrue(main.findViewById(R.id.main_tab_callpager).isSelected());
        assertEquals(app.getColor(R.color.statusbar_color_2), main.getWindow().getStatusBarColor());

        // The cached token costs map each tokenId to its tokenUseValue. Comparing the sizes first
        // makes an extra or missing cached entry fail, not only a wrong value.
        Map<?, ?> costs = (Map<?, ?>) DataCash.getInstance().get(DataCashKeys.CASH_KEY_TOKEN_COST);
        JsonElement served = get("api/token/info");
        assertEquals(served.getAsJsonArray().size(), costs.size());
        for (JsonElement e : served.getAsJsonArray())
            assertEquals(e.getAsJsonObject().get("tokenUseValue").getAsInt(), costs.get(e.getAsJsonObject().get("tokenId").getAsString()));
        String words = get("api/prohibited").getAsJsonObject().get("words").getAsString();
        assertEquals(words, ArgoConstants.PROHIBITED_WORDS_LIST);
        assertEquals(words, Utils.getSharedPrefString(app.getString(R.string.pref_prohibited_words)));
        JsonObject servers = get("api/server/data").getAsJsonObject();
        ServerInfo info = (ServerInfo) DataCash.getInstance().get(DataCashKeys.CASH_KEY_SERVER_INFO);
        assertEquals(servers.getAsJsonArray("SIGNAL").get(0).getAsJsonObject().get("serverUrl").getAsString(), info.getWsUrl());
        assertEquals(servers.getAsJsonArray("VF").get(0).getAsJsonObject().get("serverUrl").getAsString(), ArgoConstants.VF_SERVER_URL);
        assertTrue(Utils.getSharedPrefString("FilterInfo").contains("North America"));
        assertTrue(Utils.getSharedPrefString(app.getString(R.string.pref_token_heart_info)).contains("G001"));
        JsonObject dates = get("api/sync/date", "userCallNumber", me).getAsJsonObject();
        // Each listed category's local sync date must equal the server's. The category name is
        // passed as the assertion message, so a failure names the category that lagged.
        for (String category : new String[]{"TOKEN_INFO", "SERVER", "FRIEND", "FRIEND_INFO", "BE_CUTOUT", "COUNTRY_FILTER",
                "COUNTRY_FILTER_CHARGE", "TOKEN_HEART_INFO", "FRIEND_LIKE_IT", "PROHIBITED_WORDS", "RECOMMEND_VIDEO_SETTING"})
            assertEquals(category, dates.get(category).getAsString(), DBHelper.getInstance().getSyncDate(category));
        // The asker's pending request is stored with the RECV ordinal, so it reads as received
        // from this side.
        assertEquals(ArgoConstants.FriendRequestSubType.RECV.ordinal(), DBHelper.getInstance().getFriendRelation(asker));
        assertEquals(25535, DBHelper.getInstance().isInserted("BeCutoutTable", blocker));
        // The single like sent before start shows as a like count of 1 for the pair.
        assertEquals(1, DBHelper.getInstance().getUserLikeCount(me, asker).getLikeItCount());
        // the device's token, kept by the app and sent to the back end
        u.host.until(() -> Utils.getSharedPrefString("gcmRegId") != null && get("api/user/device", "userCallNumber", me)
                .getAsJsonObject().has("deviceToken"), 10000);
        // Re-reads the device endpoint after the wait, so the value the app stored and the value
        // the back end holds are compared at the same moment.
        assertEquals(Utils.getSharedPrefString("gcmRegId"), get("api/user/device", "userCallNumber", me).getAsJsonObject().get("deviceToken").getAsString());

        // The drawer opens without animation (false). The 500 ms advance lets the header views
        // fill from the back end before they are read.
        main.mRootDrawerLayout.openDrawer(GravityCompat.START, false);
        u.host.advance(500);
        // Name, coin balance and like count in the header are each compared as text with the back
        // end's own values.
        JsonObject mine = BackendClient.call("GET", "api/user/info", "userCallNumber", me);
        assertEquals(mine.get("userName").getAsString(), ((TextView) main.findViewById(R.id.main_drawer_name_tv)).getText().toString());
        assertEquals(get("api/token/remain", "userCallNumber", me).getAsJsonObject().get("tokenBalances").getAsString(),
                ((TextView) main.findViewById(R.id.main_drawer_coin_tv)).getText().toString());
        assertEquals(mine.get("likeItCount").getAsString(), ((TextView) main.findViewById(R.id.main_drawer_like_tv)).getText().toString());
    }

    @Test
    public void aHostGetsItsScreenShotCheckOptionsOnTheCallPager() {
        SignedIn u = new SignedIn("M", 1990);
        // Logging in with the seeded host's credentials makes the call pager load that host's
        // check settings.
        u.account.email = "host1@argo.test";   // the host of data.json: checkCycle "60,120", checkTime "3,5"
        u.account.password = "host1pass";
        MainActivity main = started(u);
        CallPagerFragment pager = (CallPagerFragment) main.mSectionsPagerAdapter.getItem(3);
        // The cycle is loaded asynchronously, so the test waits on its low bound (60) before
        // reading the time bounds, which are expected to be 3 and 5.
        u.host.until(() -> pager.getCheckCycleLow() == 60, 5000);
        assertEquals(3, pager.getCheckTimeLow());
        assertEquals(5, pager.getCheckTimeHigh());
    }

    @Test
    public void theBackEndsNoticeShowsUntilHiddenForToday() {
        SignedIn u = new SignedIn("M", 1992);
        // Plain start() is used rather than started(), so no hide date is preset and the back
        // end's popup notice appears.
        MainActivity main = u.start();
        u.host.until(() -> u.host.dialog() instanceof NoticeDialog, 10000);
        Dialog notice = u.host.dialog();
        String html = new String(BackendClient.request("GET", "api/notice", "popup", "true"));
        // The WebView must have been loaded with exactly the HTML the popup notice endpoint
        // returns.
        assertEquals(html, shadowOf((WebView) notice.findViewById(R.id.notice_webview)).getLastLoadDataWithBaseURL().data);

        ((CheckBox) notice.findViewById(R.id.notice_hide_today)).setChecked(true);
        u.host.click(R.id.notice_close);
        assertFalse(notice.isShowing());
        // Finishing, then advancing 0 ms, runs the pending teardown before relaunching. Both
        // queues must drain, plus one more second, before the test decides the notice stayed
        // hidden.
        main.finish();
        u.host.advance(0);
        MainActivity again = (MainActivity) u.host.launch(MainActivity.class, new Intent());
        u.host.until(() -> again.mCmd_1.isEmpty() && again.mCmd_2.isEmpty(), 10000);
        u.host.advance(1000);
        assertFalse(u.host.dialog() instanceof NoticeDialog);
    }

    @Test
    public void anAppOlderThanTheStoresVersionOffersTheUpdate() {
        SignedIn u = new SignedIn("F", 1991);
        // Robolectric's package manager is made to report this older installed version name, so
        // the store's version counts as newer.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.9.5aY";
        MainActivity main = started(u);
        u.host.until(() -> u.host.dialog() instanceof AlertDialog, 5000);
        AlertDialog dialog = (AlertDialog) u.host.dialog();
        assertEquals(app.getString(R.string.LN_LOGIN_NEWVERSION), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        // The positive button opens the store page. The host records outgoing intents in external,
        // and the last one must carry the market URI for this package.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        u.host.advance(0);
        assertEquals("market://details?id=" + app.getPackageName(), u.host.external.get(u.host.external.size() - 1).getDataString());

        // offered again at the next start until cancelled, which passes over that store version
        main.finish();
        u.host.advance(0);
        u.host.launch(MainActivity.class, new Intent());
        u.host.until(() -> u.host.dialog() instanceof AlertDialog, 10000);
        ((AlertDialog) u.host.dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        u.host.advance(0);
        // Cancelling saves the store's version as the one to pass over, so the third start must
        // show no update dialog.
        assertEquals("2.9.6aY", Utils.getSharedPrefString(app.getString(R.string.pref_ignore_update_version)));
        u.host.current().finish();
        u.host.advance(0);
        MainActivity third = (MainActivity) u.host.launch(MainActivity.class, new Intent());
        u.host.until(() -> third.mCmd_1.isEmpty() && third.mCmd_2.isEmpty(), 10000);
        u.host.advance(1000);
        assertFalse(u.host.dialog() instanceof AlertDialog);
    }

    @Test
    public void startCopiesTheEmoticonsSyncsTheirItemsAndDropsExpiredDownloadsAndOldReports() throws Exception {
        SignedIn u = new SignedIn("F", 1995);
        // The storage paths are set up before the files are planted, so the cleanup at start looks
        // in the same folder.
        ArgoConstants.initFilePath(app);
        File old = new File(ArgoConstants.DOWNLOAD_IMAGE_STORAGE_PATH, "old.jpg"), recent = new File(ArgoConstants.DOWNLOAD_IMAGE_STORAGE_PATH, "new.jpg");
        old.getParentFile().mkdirs();
        assertTrue(old.createNewFile() && recent.createNewFile());
        // The L suffix matters: 40 × 24 × 3600 × 1000 = 3,456,000,000 ms, which overflows an int
        // (max 2,147,483,647).
        old.setLastModified(System.currentTimeMillis() - 40L * 24 * 3600 * 1000);
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // The report entries are 8 days and 1 day old. The test only requires the cut-off to fall
        // between them, since A1 must go and B2 must stay.
        String weekAgo = f.format(new Date(System.currentTimeMillis() - 8L * 24 * 3600 * 1000)), yesterday = f.format(new Date(System.currentTimeMillis() - 24L * 3600 * 1000));
        Utils.putSharedPrefString(app.getString(R.string.pref_report_user_list), "{\"A1\":\"" + weekAgo + "\",\"B2\":\"" + yesterday + "\"}");

        MainActivity main = started(u);
        u.host.until(() -> DBHelper.getInstance().getSyncDate("ITEM_EMOTICON") != null, 5000);

        // Emoticons ec1 to ec8 each need a non-empty content .webp, a non-empty _t.png thumbnail,
        // and an EMOTICON filter-item row.
        for (int i = 1; i <= 8; i++) {
            assertTrue(new File(ItemContentManager.EMOTICON_DIR + "/CONTENT/ec" + i + ".webp").length() > 0);
            assertTrue(new File(ItemContentManager.EMOTICON_DIR + "/THUMBNAIL/ec" + i + "_t.png").length() > 0);
            assertNotEquals(-25535, DBHelper.getInstance().isInsertedFilterItem("ec" + i, "EMOTICON"));
        }
        assertFalse(old.exists());
        assertTrue(recent.exists());
        // The cleanup happens in the cache at start. Pausing the front activity is what writes the
        // trimmed list back to preferences.
        assertEquals(Map.of("B2", yesterday), DataCash.getInstance().get(DataCashKeys.CASH_KEY_REPORT_USER_LIST));
        u.host.front().pause();
        assertEquals("{\"B2\":\"" + yesterday + "\"}", Utils.getSharedPrefString(app.getString(R.string.pref_report_user_list)));
    }
}
