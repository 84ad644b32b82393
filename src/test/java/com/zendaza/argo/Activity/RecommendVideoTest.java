/*
 * Exercises the recommended host-video pager against the back end and a separate video server on
 * local port 18083. Each test signs in, opens RecommendVideoActivity (from the call-pager preview,
 * or in own-video mode for a host) and walks its pages. It locates page fragments by reading
 * VideoFragment's private position through reflection, then checks playback state via
 * ShadowVideoView. Hosts made with host() and chat peers are recorded in the fields, and tearDown
 * deletes those hosts' videos and closes the peers. The field u holds the current SignedIn user,
 * which signIn() or openOwnVideos() must set before any helper uses it.
 */
package com.zendaza.argo.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zendaza.argo.Activity.main.DirectCallActivity;
import com.zendaza.argo.Activity.main.RecommendVideoActivity;
import com.zendaza.argo.BackendClient;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Fragment.VideoFragment;
import com.zendaza.argo.Fragment.VideoPagerFragment;
import com.zendaza.argo.Model.TimeLineData;
import com.zendaza.argo.Others.DataCashKeys;
import com.zendaza.argo.R;
import com.zendaza.argo.SignedIn;
import com.zendaza.argo.Utils.DataCash;
import com.zendaza.argo.Utils.Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Recommended host videos: browse from the preview, next and more, report, a failed download, a call, own videos. */
@RunWith(RobolectricTestRunner.class)
public class RecommendVideoTest {
    /**
     * One 30 s timeout in milliseconds, shared by every wait in this class.
     */
    private static final long WAIT = 30000;
    private final Context app = RuntimeEnvironment.getApplication();
    private final List<BackendClient.Account> hosts = new ArrayList<>();
    private final List<Peer> peers = new ArrayList<>();
    private SignedIn u;

    /** The hosts made here lose their videos, so they leave the recommended list of later runs. */
    @After
    public void tearDown() throws Exception {
        // Videos 1 to 3 are deleted for every host created here. host() is called with at most 3
        // videos in these tests.
        for (Peer p : peers) p.close();
        for (BackendClient.Account h : hosts)
            for (int n = 1; n <= 3; n++) vfDelete(h.callNumber, n);
    }

    /** A new host with that many placeholder videos. */
    private BackendClient.Account host(int videos) {
        // The admin endpoint creates a host with fixed profile and check settings and the given
        // number of videos. An 8-character random prefix keeps its email unique across runs.
        BackendClient.Account h = new BackendClient.Account();
        h.email = "h" + UUID.randomUUID().toString().substring(0, 8) + "@test.example";
        h.password = "pw12345";
        h.callNumber = BackendClient.call("POST", "admin/host/create", "email", h.email, "password", h.password,
                "birthYear", "1998", "genderCode", "F", "languageCode", "en", "countryCode", "US", "checkCycle", "60",
                "checkTime", "5", "videos", "" + videos).get("userCallNumber").getAsString();
        hosts.add(h);
        return h;
    }

    /** The host's video deleted on the VF server, as the host's other phone would. */
    private static void vfDelete(String host, int videoNumber) throws Exception {
        // Posts a form body with the host and video number. Calling getResponseCode sends the
        // request and waits for the reply; the reply itself is ignored.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:18083/recommend/video/delete").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.getOutputStream().write(("userCallNumber=" + host + "&videoNumber=" + videoNumber).getBytes(StandardCharsets.UTF_8));
        c.getResponseCode();
    }

    /** The host's videos on the VF server. */
    private static String vfVideos(String host) throws Exception {
        // Returns the raw JSON body, which the last test compares as a literal string.
        URL url = new URL("http://127.0.0.1:18083/recommend/video/host/info?userCallNumber=" + host);
        return new String(url.openStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private MainActivity signIn() {
        u = new SignedIn("M", 1990);
        return u.start();
    }

    /** Presses the preview's video button once it shows, and waits for the first page of the pager. */
    private RecommendVideoActivity openVideos(MainActivity main) {
        // Selecting the call pager makes the preview's video button appear. The activity counts as
        // open once the fragment for position 0 has its view.
        u.host.click(R.id.main_tab_callpager);
        u.host.until(() -> main.findViewById(R.id.btn_recommend_video).isShown(), WAIT);
        main.findViewById(R.id.btn_recommend_video).performClick();
        RecommendVideoActivity rva = u.host.waitFor(RecommendVideoActivity.class, WAIT);
        u.host.until(() -> page(rva, 0) != null, WAIT);
        return rva;
    }

    private static ViewPager pager(Activity rva) {
        return rva.findViewById(R.id.video_pager);
    }

    /** The page fragment at that position, if it has its view. */
    private static VideoFragment page(RecommendVideoActivity rva, int position) {
        // Only fragments that have a view are matched, so a page not yet created, or already
        // destroyed, yields null instead of a stale fragment.
        for (Fragment f : rva.getSupportFragmentManager().getFragments())
            if (f instanceof VideoPagerFragment && f.getView() != null)
                for (Fragment p : f.getChildFragmentManager().getFragments())
                    if (p instanceof VideoFragment && p.getView() != null && position(p) == position) return (VideoFragment) p;
        return null;
    }

    /**
     * The private mPositionNumber is read by reflection. A missing field is rethrown unchecked so
     * the test fails at once.
     */
    private static int position(Fragment page) {
        try {
            Field f = VideoFragment.class.getDeclaredField("mPositionNumber");
            f.setAccessible(true);
            return f.getInt(page);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    private static View shown(RecommendVideoActivity rva) {
        // Returns null while the page for the pager's current item has no view yet. The waits in
        // next() rely on that.
        VideoFragment p = page(rva, pager(rva).getCurrentItem());
        return p == null ? null : p.getView();
    }

    private static ShadowVideoView video(RecommendVideoActivity rva, int position) {
        // Assumes the page exists; callers check page() first, or its dereference throws.
        return shadowOf((VideoView) page(rva, position).getView().findViewById(R.id.video_view));
    }

    /** The page plays its own clip, saved in the content folder. */
    private void plays(RecommendVideoActivity rva, int position) {
        TimeLineData d = rva.mTimeLineData.get(position);
        // The expected path is the content folder, then the host's call number as a folder, then
        // the video number with .mp4. For example, host Z0000001's video 2 plays from
        // CONTENT_VIDEO_PATH + "Z0000001/2.mp4".
        String path = ArgoConstants.CONTENT_VIDEO_PATH + d.info.user.userCallNumber + "/" + d.info.video.videoNumber + ".mp4";
        u.host.until(() -> page(rva, position) != null && path.equals(video(rva, position).getVideoPath())
                && video(rva, position).getCurrentVideoState() == ShadowVideoView.START, WAIT);
        assertTrue(new File(path).length() > 0);
    }

    private void next(RecommendVideoActivity rva) {
        int at = pager(rva).getCurrentItem();
        shown(rva).findViewById(R.id.video_next_btn).performClick();
        // The wait needs both the new index and a visible page, since the pager can switch before
        // the fragment has its view.
        u.host.until(() -> pager(rva).getCurrentItem() == at + 1 && shown(rva) != null, WAIT);
    }

    /** Moves on with the next button to the first video of that host. */
    private int goTo(RecommendVideoActivity rva, String host) {
        int index = -1;
        // Scanning from the end down to 0 leaves index at the lowest match, which is the host's
        // first video. With no match it stays -1, so the loop does not move.
        for (int i = rva.mTimeLineData.size() - 1; i >= 0; i--)
            if (rva.mTimeLineData.get(i).info.user.userCallNumber.equals(host)) index = i;
        while (pager(rva).getCurrentItem() < index) next(rva);
        return index;
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void thePreviewOpensTheHostsVideos_theFirstPlays_nextMovesOn_theEndLoadsMore() {
        RecommendVideoActivity rva = openVideos(signIn());
        // The first entry is expected to be the seeded host Z0000001, with a call cost of 60 gems.
        // Another host's video offers report but not delete.
        assertEquals("Z0000001", rva.mTimeLineData.get(0).info.user.userCallNumber);
        plays(rva, 0);
        View first = shown(rva);
        assertEquals("Mina", text(first, R.id.video_user_name));
        assertEquals(app.getString(R.string.LN_DIRECTCALL_COST, "60", app.getString(R.string.LN_GEM)), text(first, R.id.video_call_cost_tv));
        assertTrue(first.findViewById(R.id.video_report_btn).isShown());
        assertFalse(first.findViewById(R.id.video_delete_btn).isShown());

        next(rva);
        plays(rva, 1);
        // Moving on pauses the previous page's video instead of leaving it playing.
        assertEquals(ShadowVideoView.PAUSE, video(rva, 0).getCurrentVideoState());

        int count = pager(rva).getAdapter().getCount();
        while (pager(rva).getCurrentItem() < count - 1) next(rva);
        assertFalse(shown(rva).findViewById(R.id.video_next_btn).isShown());
        u.host.until(() -> pager(rva).getAdapter().getCount() > count, WAIT);
        assertEquals("Z0000001", rva.mTimeLineData.get(count).info.user.userCallNumber);

        // back twice within 2 s leaves
        rva.onBackPressed();
        assertEquals(app.getString(R.string.LN_ETC_BACK), ShadowToast.getTextOfLatestToast());
        assertFalse(rva.isFinishing());
        rva.onBackPressed();
        u.host.waitFor(MainActivity.class, WAIT);
        // Leaving the screen removes the downloaded videos' content folder.
        assertFalse(new File(ArgoConstants.CONTENT_VIDEO_PATH).exists());
    }

    @Test
    public void reportingAHostEndsTheScreen_andTheHostIsSkippedNextTime() {
        // The new host has one video, so goTo() lands on it.
        BackendClient.Account h = host(1);
        MainActivity main = signIn();
        RecommendVideoActivity rva = openVideos(main);
        int index = goTo(rva, h.callNumber);
        plays(rva, index);
        shown(rva).findViewById(R.id.video_report_btn).performClick();
        u.host.until(() -> rva.mReportDialog != null && rva.mReportDialog.isShowing(), WAIT);
        rva.mReportDialog.findViewById(R.id.report_reason_video).performClick();
        u.host.until(() -> u.host.dialog() instanceof android.app.AlertDialog, WAIT);
        assertEquals(app.getString(R.string.LN_VIDEO_REPORT_MESSAGE),
                ((TextView) u.host.dialog().findViewById(android.R.id.message)).getText().toString());
        ((android.app.AlertDialog) u.host.dialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        u.host.waitFor(MainActivity.class, WAIT);

        JsonObject report = null;
        // The loop keeps the last element, which is taken as the newest report on the host's log.
        for (JsonElement r : BackendClient.call("GET", "admin/user/log", "userCallNumber", h.callNumber).getAsJsonArray("reports"))
            report = r.getAsJsonObject();
        assertEquals(u.account.callNumber, report.get("reporter").getAsString());
        assertEquals("IMPROPER_VIDEO", report.get("reportCode").getAsString());

        // Reopening must leave the reported host out of both the timeline and the cached host
        // list.
        RecommendVideoActivity again = openVideos(main);
        for (TimeLineData d : again.mTimeLineData) assertFalse(d.info.user.userCallNumber.equals(h.callNumber));
        assertFalse(((List<?>) DataCash.getInstance().get(DataCashKeys.CASH_KEY_RECOMMEND_VIDEO_HOST_LIST)).contains(h.callNumber));
    }

    @Test
    public void aVideoThatFailsToDownloadShowsTheMessageAndTheNextOneComes() throws Exception {
        // Two hosts are made in a row. The test expects the host after the deleted one in the
        // timeline to be "after".
        BackendClient.Account gone = host(1), after = host(1);
        RecommendVideoActivity rva = openVideos(signIn());
        // The video is deleted after the list has loaded, so its entry is still in the timeline
        // but its download fails.
        vfDelete(gone.callNumber, 1);
        int index = -1;
        for (int i = 0; i < rva.mTimeLineData.size() && index < 0; i++)
            if (rva.mTimeLineData.get(i).info.user.userCallNumber.equals(gone.callNumber)) index = i;
        while (pager(rva).getCurrentItem() < index - 1) next(rva);
        shown(rva).findViewById(R.id.video_next_btn).performClick();
        int failed = index;
        u.host.until(() -> pager(rva).getCurrentItem() == failed + 1, WAIT);
        assertEquals(app.getString(R.string.LN_RETRY), ShadowToast.getTextOfLatestToast());
        assertEquals(after.callNumber, rva.mTimeLineData.get(failed + 1).info.user.userCallNumber);
        plays(rva, failed + 1);
        // The failed download leaves no file at that entry's video path.
        assertFalse(new File(rva.mTimeLineData.get(failed).videoPath).exists());
    }

    @Test
    public void callingAHostFromItsVideoStartsADirectCallToThatHost() throws Exception {
        BackendClient.Account h = host(1);
        // The host's phone is a plain chat client, so the call request can be read from its
        // received messages. It is registered for closing in tearDown.
        Peer hostPhone = new Peer(h);
        peers.add(hostPhone);
        MainActivity main = signIn();
        // 100 tokens covers the 60-token call. The wait ensures the app's stored balance has
        // caught up before the call button is pressed.
        BackendClient.grant(u.account.callNumber, 100);                // a host's call costs 60
        u.host.until(() -> Utils.getSharedPrefInt(app.getString(R.string.pref_remain_token)) == 100, WAIT);
        RecommendVideoActivity rva = openVideos(main);
        plays(rva, goTo(rva, h.callNumber));
        shown(rva).findViewById(R.id.video_call_btn).performClick();
        u.host.until(() -> u.host.dialog() instanceof androidx.appcompat.app.AlertDialog, WAIT);
        assertEquals(app.getString(R.string.LN_DIRECTCALL_COST_BALANCE, "60"),
                ((TextView) u.host.dialog().findViewById(android.R.id.message)).getText().toString());
        u.host.click(android.R.id.button1);
        DirectCallActivity call = u.host.waitFor(DirectCallActivity.class, WAIT);
        assertEquals(h.callNumber, call.getIntent().getStringExtra("userCallNumber"));
        // Messages of type 3 carry the call. The request must be subType 0, not free, and from the
        // caller.
        u.host.until(() -> hostPhone.last(3) != null, WAIT);
        JsonObject request = hostPhone.last(3);
        assertEquals(0, request.get("subType").getAsInt());
        assertEquals(0, request.get("free").getAsInt());
        assertEquals(u.account.callNumber, request.get("from").getAsString());

        // the caller cancels (no call left ringing for a later test): back to the videos
        u.host.click(R.id.btn_directcall_cancel);
        // Cancelling sends the host a subType 2 message and returns to the same
        // RecommendVideoActivity instance.
        u.host.until(() -> hostPhone.last(3).get("subType").getAsInt() == 2, WAIT);
        assertSame(rva, u.host.waitFor(RecommendVideoActivity.class, WAIT));
    }

    @Test
    public void onlyMenAreOfferedTheVideos() {
        // A female user. After the video setting is cached and 2 more seconds pass, no host list
        // is cached and the button stays hidden.
        u = new SignedIn("F", 1992);
        MainActivity main = u.start();
        u.host.click(R.id.main_tab_callpager);
        u.host.until(() -> DataCash.getInstance().get(DataCashKeys.CASH_KEY_RECOMMEND_VIDEO_SETTING) != null, WAIT);
        u.host.advance(2000);
        assertNull(DataCash.getInstance().get(DataCashKeys.CASH_KEY_RECOMMEND_VIDEO_HOST_LIST));
        assertFalse(main.findViewById(R.id.btn_recommend_video).isShown());
    }

    /** The host signs in and opens its own videos, as the menu for them would (the app has no such caller now). */
    private RecommendVideoActivity openOwnVideos(BackendClient.Account h) {
        // Logs in as the host itself. The own-video extra needs the host's video info in the cache
        // first, hence the wait.
        u = new SignedIn(h);
        MainActivity main = u.start();
        u.host.until(() -> DataCash.getInstance().get(DataCashKeys.CASH_KEY_RECOMMEND_VIDEO_HOST_INFO) != null, WAIT);
        main.startActivityForResult(new Intent(main, RecommendVideoActivity.class).putExtra("isShowMyVideo", true), 0);
        RecommendVideoActivity rva = u.host.waitFor(RecommendVideoActivity.class, WAIT);
        u.host.until(() -> page(rva, 0) != null, WAIT);
        return rva;
    }

    @Test
    public void aHostsOnlyVideoCannotBeDeleted() {
        RecommendVideoActivity rva = openOwnVideos(host(1));
        plays(rva, 0);
        // With a single video, neither delete nor next is offered.
        assertFalse(shown(rva).findViewById(R.id.video_delete_btn).isShown());
        assertFalse(shown(rva).findViewById(R.id.video_next_btn).isShown());
    }

    @Test
    public void aHostDeletesOwnVideos_theListRefreshes_andAnEmptyListCloses() throws Exception {
        BackendClient.Account h = host(3);
        RecommendVideoActivity rva = openOwnVideos(h);
        // In own-video mode all 3 videos load, and the profile header and call button are hidden.
        assertEquals(3, pager(rva).getAdapter().getCount());
        plays(rva, 0);
        View first = shown(rva);
        assertFalse(first.findViewById(R.id.video_profile_top).isShown());
        assertFalse(first.findViewById(R.id.video_call_btn).isShown());

        deleteShown(rva);
        u.host.until(() -> pager(rva).getAdapter().getCount() == 2 && page(rva, 0) != null, WAIT);
        // Deleting video 1 refreshes the list, so position 0 now holds video 2.
        assertEquals(2, rva.mTimeLineData.get(0).info.video.videoNumber);

        // Deleting video 3 on the server first makes the refreshed list empty after this delete.
        // The screen then closes with RESULT_OK and the not-uploaded toast.
        vfDelete(h.callNumber, 3);             // the host's other phone deletes the last one
        deleteShown(rva);
        u.host.waitFor(MainActivity.class, WAIT);
        assertEquals(app.getString(R.string.LN_VIDEO_NOT_UPLOADED), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(rva).getResultCode());
        assertEquals("{\"fileList\":[]}", vfVideos(h.callNumber));
    }

    private void deleteShown(RecommendVideoActivity rva) {
        // Presses delete on the current page, checks the confirmation text, and confirms with the
        // positive button (button1).
        shown(rva).findViewById(R.id.video_delete_btn).performClick();
        u.host.until(() -> u.host.dialog() instanceof androidx.appcompat.app.AlertDialog, WAIT);
        assertEquals(app.getString(R.string.LN_VIDEO_DELETE_REQ),
                ((TextView) u.host.dialog().findViewById(android.R.id.message)).getText().toString());
        u.host.click(android.R.id.button1);
    }
}
