/*
 * Tests the call-history tab of MainActivity against the live back end. signIn creates a male user
 * and grants gems. callWith runs and ends a random call with a new RandomPeer on call page 1, so
 * each call adds a history entry. historyPage, item and thumbnail then read the history strip.
 * Every peer is kept in peers, so tearDown can finish the foreground activity and then close the
 * peers' connections.
 */
package com.zendaza.argo.Fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zendaza.argo.Activity.MainActivity;
import com.zendaza.argo.Activity.main.ChatDialogActivity;
import com.zendaza.argo.Activity.main.UserProfileDialogActivity;
import com.zendaza.argo.Adapter.HistoryRecyclerViewAdapter;
import com.zendaza.argo.BackendClient;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.R;
import com.zendaza.argo.SignedIn;
import com.zendaza.argo.Utils.DBHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** The call-history page (page 2 of the main screen): the users met in random calls. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    /**
     * Every peer is recorded as soon as it is made, so tearDown closes it even when a test fails
     * part way.
     */
    private final List<RandomPeer> peers = new ArrayList<>();
    private SignedIn me;
    private MainActivity main;

    /**
     * The foreground activity is finished and the looper advanced before the peers close, so the
     * app's own teardown runs first.
     */
    @After
    public void tearDown() throws Exception {
        if (me != null && me.host.current() != null) {
            me.host.current().finish();
            me.host.advance(0);
        }
        for (RandomPeer p : peers) {
            p.closeBlocking();
            // link is still null when the call never came up, so there is nothing to close.
            if (p.link != null) p.link.close();
        }
    }

    private void signIn() {
        me = new SignedIn("M", 1995);
        // The 100 gems pay for messaging a user who is not a friend, which messageAndPay confirms.
        BackendClient.grant(me.account.callNumber, 100);          // a message to one who is no friend is paid for
        main = me.start();
    }

    /**
     * Returns the first fragment of the requested type attached to the main activity; Optional.get
     * throws if there is none.
     */
    private <T> T fragment(Class<T> cls) {
        return cls.cast(main.getSupportFragmentManager().getFragments().stream().filter(cls::isInstance).findFirst().get());
    }

    /** A random call with a new user (with a profile picture if one is given), ended by this user. */
    private RandomPeer callWith(String gender, byte[] picture) throws Exception {
        RandomPeer peer = new RandomPeer(gender);
        peers.add(peer);
        // The picture is uploaded before the match, so the app finds it when it loads the peer's
        // profile.
        if (picture != null)
            BackendClient.upload("api/user/profile/img/upload", "profileImage", picture, "userCallNumber", peer.account.callNumber);
        me.host.click(R.id.main_tab_callpager);
        CallPagerFragment pager = fragment(CallPagerFragment.class);
        // Page index 1 is selected, and the CallFragment lookup below filters on that same index.
        pager.mViewPager.setCurrentItem(1);
        me.host.advance(0);
        peer.match("A");
        View page = pager.getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof CallFragment && ((CallFragment) f).index == 1).findFirst().get().getView();
        // Waits up to 10 s for the peer's link and the visible profile card. When a picture was
        // given, it also waits until the thumbnail is stored in DBHelper, so the history entry has
        // the picture.
        me.host.until(() -> peer.link != null && page.findViewById(R.id.user_profile_container).getVisibility() == View.VISIBLE
                && (picture == null || DBHelper.getInstance().getUserThumbImg(peer.account.callNumber) != null), 10000);
        // The app ends the call; waiting for the peer to receive "leave" makes sure the call is
        // over before the next step.
        page.findViewById(R.id.btn_disconnect).performClick();
        me.host.until(() -> peer.received.contains("leave"), 5000);
        return peer;
    }

    /**
     * The tab is clicked on every call and the fragment's view is read again, so a recreated view
     * is never missed.
     */
    private View historyPage() {
        me.host.click(R.id.main_tab_historylist);
        return fragment(HistoryFragment.class).getView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * A view holder exists only after layout, so this polls for up to 2 s before reading it.
     */
    private View item(RecyclerView strip, int position) {
        me.host.until(() -> strip.findViewHolderForAdapterPosition(position) != null, 2000);
        return strip.findViewHolderForAdapterPosition(position).itemView;
    }

    private ImageView thumbnail(RecyclerView strip, int position) {
        return item(strip, position).findViewById(R.id.history_content_image);
    }

    @Test
    public void twoCallsAreListedNewestFirstAndDeletingTheHistoryEmptiesThePage() throws Exception {
        signIn();
        View history = historyPage();
        assertEquals(View.VISIBLE, history.findViewById(R.id.history_empty).getVisibility());

        // The first call is with a woman who has a picture and the second with a man who has none.
        // Newest first puts the second at position 0 and the first at 1.
        RandomPeer first = callWith("F", Files.readAllBytes(Paths.get("src/main/res/raw/ec1_t.png")));
        RandomPeer second = callWith("M", null);
        history = historyPage();
        RecyclerView strip = history.findViewById(R.id.history_list);
        HistoryRecyclerViewAdapter adapter = (HistoryRecyclerViewAdapter) strip.getAdapter();
        assertEquals(2, adapter.getItemCount());
        assertEquals(second.account.callNumber, adapter.getItem(0).getUserCallNumber());
        assertEquals(first.account.callNumber, adapter.getItem(1).getUserCallNumber());
        // Without an uploaded picture, the thumbnail falls back to the male default drawable.
        assertEquals(R.drawable.img_profile_default_m, shadowOf(thumbnail(strip, 0).getDrawable()).getCreatedFromResId());
        assertNotEquals(R.drawable.img_profile_default_f, shadowOf(thumbnail(strip, 1).getDrawable()).getCreatedFromResId());
        assertEquals(200, thumbnail(strip, 1).getDrawable().getIntrinsicWidth());   // the picture, as a thumbnail
        // With no item tapped, the profile header shows the newest entry, the second peer.
        assertTrue(text(history, R.id.history_profile_name).startsWith(second.account.callNumber));
        item(strip, 1).performClick();                                       // the other one, with the picture
        ImageView picture = history.findViewById(R.id.history_profile_img);
        me.host.until(() -> picture.getDrawable() != null, 5000);
        // The large picture loaded for the tapped entry must not be the large female default.
        assertNotEquals(R.drawable.img_profile_default_f_large, shadowOf(picture.getDrawable()).getCreatedFromResId());

        // "Delete call history" in the settings, confirmed.
        me.host.click(R.id.main_tab_setting);
        // This settings entry asks for confirmation, answered through the dialog's positive
        // button.
        me.host.click(R.id.setting_menu_delete_call_history);
        ((AlertDialog) me.host.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        me.host.advance(0);
        history = historyPage();
        // The same adapter object taken before the deletion is now empty, so the list was cleared
        // in place.
        assertEquals(0, adapter.getItemCount());
        assertEquals(View.VISIBLE, history.findViewById(R.id.history_empty).getVisibility());
        // With no entries, the empty notice shows and the profile panel is hidden.
        assertEquals(View.GONE, history.findViewById(R.id.history_profile).getVisibility());
    }

    /** Opens the profile card of the strip's user at that position, as a tap on the thumbnail and the picture does. */
    private UserProfileDialogActivity openProfile(RecyclerView strip, int position) {
        // Tapping the entry selects it into the profile panel, and tapping the panel opens the
        // profile dialog activity, waited for up to 3 s.
        item(strip, position).performClick();
        me.host.click(R.id.history_profile);
        return me.host.waitFor(UserProfileDialogActivity.class, 3000);
    }

    /** The profile card's message button to a user who is no friend yet: paid for, confirmed. */
    private void messageAndPay() {
        // The message button asks for confirmation, because a message to someone who is not a
        // friend costs gems.
        me.host.click(R.id.message_btn);
        ((AlertDialog) me.host.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void aUserInTheHistoryOpensTheirProfileWhereTheyAreAskedToBeAFriendUnlessTheyLeft() throws Exception {
        signIn();
        // gone is met first, so it sits at position 1, and met sits at 0.
        RandomPeer gone = callWith("F", null);
        RandomPeer met = callWith("F", null);
        // gone's account is deleted on the back end, while the app's history still lists it.
        BackendClient.call("POST", "api/user/delete", "userCallNumber", gone.account.callNumber);
        RecyclerView strip = historyPage().findViewById(R.id.history_list);

        UserProfileDialogActivity profile = openProfile(strip, 1);
        assertEquals(gone.account.callNumber, profile.getIntent().getStringExtra("userCallNumber"));
        assertTrue(profile.getIntent().getBooleanExtra("isHistory", false));
        assertTrue(text(profile.getWindow().getDecorView(), R.id.profile_user_name).startsWith(gone.account.callNumber));
        messageAndPay();
        // For a deleted user the app shows the LN_FRIEND_LEAVE_USER toast and stores no friend
        // row.
        me.host.until(() -> main.getString(R.string.LN_FRIEND_LEAVE_USER).equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertNull(DBHelper.getInstance().getFriendUser(gone.account.callNumber));
        // The card is dismissed before the next one is opened from the same strip.
        me.host.click(R.id.user_profile_dismiss);

        profile = openProfile(strip, 0);
        assertEquals(met.account.callNumber, profile.getIntent().getStringExtra("userCallNumber"));
        messageAndPay();
        me.host.waitFor(ChatDialogActivity.class, 10000);
        // The friend list of met must show this user's request as RECV, while the app stores the
        // relation on its side as REQ.
        JsonObject request = JsonParser.parseString(new String(BackendClient.request("GET", "api/friend/list",
                "userCallNumber", met.account.callNumber), StandardCharsets.UTF_8)).getAsJsonArray().get(0).getAsJsonObject();
        assertEquals(me.account.callNumber, request.get("friendUserCallNumber").getAsString());
        assertEquals("RECV", request.get("friendRequestStatusCode").getAsString());
        assertEquals(ArgoConstants.FriendRequestSubType.REQ.ordinal(), DBHelper.getInstance().getFriendUser(met.account.callNumber).getRelationStatus());
    }
}
