/*
 * Robolectric tests that drive the signed-in app through a friend's profile menu and the drawer's
 * friend lists, then check the result in three places: the friends page, the local DBHelper rows
 * and the back end's friend rows. Through profile, stateMenu puts a friend into a state: it opens
 * the row, picks a menu entry, confirms a cut-out and returns to the main screen. restore then
 * opens the drawer list for that state, expects exactly one row and sends it back to the friend
 * list, answering a confirmation dialog when one is given. Each test first sets u and main,
 * because every helper reads them and expects the friends tab to be showing.
 */
package com.zendaza.argo.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;

import com.google.gson.JsonElement;
import com.zendaza.argo.Activity.main.DirectCallActivity;
import com.zendaza.argo.Activity.main.UserManageDialogActivity;
import com.zendaza.argo.Activity.main.UserProfileDialogActivity;
import com.zendaza.argo.BackendClient;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Base.ArgoConstants.FriendRequestSubType;
import com.zendaza.argo.Model.UserListItem;
import com.zendaza.argo.Others.DataCashKeys;
import com.zendaza.argo.R;
import com.zendaza.argo.SignedIn;
import com.zendaza.argo.Utils.DBHelper;
import com.zendaza.argo.Utils.DataCash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

/** What the app does to a friend: like, hide and restore, cut out and un-cut, report. */
@RunWith(RobolectricTestRunner.class)
public class FriendStateTest {
    /**
     * Application context, used only to resolve string resources for the expected texts and
     * toasts.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private SignedIn u;
    private MainActivity main;

    /**
     * Fails with an AssertionError from FriendsTest.openRow if the number has no row, and
     * otherwise waits up to five seconds for the profile to come up.
     */
    private UserProfileDialogActivity profile(String number) {
        FriendsTest.openRow(main, number);
        return u.host.waitFor(UserProfileDialogActivity.class, 5000);
    }

    /** The profile's hide / cut-out / report menu: clicks that row, confirming a cut-out. */
    private void stateMenu(String number, int row) {
        profile(number);
        u.host.click(R.id.show_user_status_dialog);
        // Only the cut-out entry asks for confirmation, so hide and report go straight through and
        // just the cut-out gets the positive button pressed.
        u.host.click(row);
        if (row == R.id.dialog_text_cutout)
            ((AlertDialog) u.host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Every menu action ends by closing the profile, so waiting for MainActivity keeps the
        // next step from acting on a closing dialog activity.
        u.host.waitFor(MainActivity.class, 5000);
    }

    /** The drawer's hidden (0) or cut-out (1) list: its one row is handed back to the friend list. */
    private void restore(int manageType, String number) {
        restore(manageType, number, null);
    }

    /** ... and when the list asks first (a request sender un-cut), answers that question with its message. */
    private void restore(int manageType, String number, String question) {
        // Opened without animation (false), so the drawer's buttons can be clicked at once.
        main.mRootDrawerLayout.openDrawer(GravityCompat.START, false);
        u.host.click(R.id.main_drawer_friends_btn);
        // A manageType of 0 opens the hidden list, and any other value opens the cut-out list.
        u.host.click(manageType == 0 ? R.id.main_drawer_friends_hidden_btn : R.id.main_drawer_friends_blocked_btn);
        UserManageDialogActivity manage = u.host.waitFor(UserManageDialogActivity.class, 5000);
        ListView list = manage.findViewById(R.id.user_container);
        // Exactly one row is required, so this helper only fits tests where a single friend is in
        // that state.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(number, ((UserListItem) list.getAdapter().getItem(0)).getFriendItem().getFriendUserCallNumber());
        // The row view is built from the adapter rather than found on screen, and the click goes
        // to its manage button, which opens the menu holding the back-to-friend-list entry.
        list.getAdapter().getView(0, null, list).findViewById(R.id.user_manage_btn).performClick();
        // Runs pending main-looper tasks so that the menu is shown before its entry is clicked.
        u.host.advance(0);
        u.host.click(R.id.dialog_text_back_to_friendlist);
        if (question != null) {
            // The question must match the dialog's message word for word; button1 is the dialog's
            // positive button.
            assertEquals(question, ((TextView) u.host.dialog().findViewById(android.R.id.message)).getText().toString());
            u.host.dialog().findViewById(android.R.id.button1).performClick();
        }
        // The no_friends marker shows once the single row has left the list, which is the sign
        // that the restore went through.
        u.host.until(() -> manage.findViewById(R.id.no_friends).getVisibility() == View.VISIBLE, 5000);
        // Closes only the manage list, so the drawer is still open and has to be closed below.
        manage.onBackPressed();     // the back key closes the list only
        u.host.waitFor(MainActivity.class, 5000);
        // Closes the drawer so that later clicks and row reads on the friends page are not under
        // it.
        main.mRootDrawerLayout.closeDrawer(GravityCompat.START, false);
    }

    /**
     * Reads the back end's friendStatusCode on the row that owner keeps about other, for example
     * "HIDE" or "NORMAL".
     */
    private static String status(String owner, String other) {
        return Peer.row(owner, other).get("friendStatusCode").getAsString();
    }

    private boolean listed(String number) {
        // Rows are formatted as number, space, text, so the trailing space stops one call number
        // that is a prefix of another from matching.
        return FriendsTest.rows(main).stream().anyMatch(r -> r.startsWith(number + " "));
    }

    @Test
    public void aLikeFromTheProfileRaisesTheClientsCountAndReachesIt() throws Exception {
        u = new SignedIn("M", 1990);
        try (Peer b = new Peer("F", 1994)) {
            String me = u.account.callNumber;
            FriendsTest.befriend(me, b.number);
            // A second friend with no live client, renamed so it sorts first by name; the
            // favourite check at the end relies on this.
            String first = BackendClient.newAccount("M", 1991).callNumber;
            FriendsTest.befriend(me, first);
            BackendClient.call("POST", "api/user/info/update", "userCallNumber", first, "userName", "0 first by name");
            main = FriendsTest.connected(u);
            u.host.click(R.id.main_tab_userlist);
            // Before any favourite is set, the name order decides, so the renamed friend holds row
            // 0.
            assertEquals(first, FriendsTest.rows(main).get(0).split(" ")[0]);
            UserProfileDialogActivity profile = profile(b.number);
            // The profile starts with a like count of 0 for this fresh account.
            assertEquals("0", ((TextView) profile.findViewById(R.id.like_count_tv)).getText().toString());

            u.host.click(R.id.btn_like);
            assertEquals(app.getString(R.string.LN_CALL_SEND_LIKEIT), ShadowToast.getTextOfLatestToast());
            // b.last(5) stays null until b's client has received a message of type 5, which the
            // like sends.
            u.host.until(() -> b.last(5) != null, 10000);
            assertEquals(me, b.last(5).get("from").getAsString());
            // The like is counted on the back end (b's likeItCount 1) and in my given-likes list,
            // with b at index 0 and a count of 1.
            assertEquals("1", b.api("GET", "user/info").get("likeItCount").getAsString());
            JsonElement given = MainScreenTest.get("api/friend/likeit/list", "userCallNumber", me).getAsJsonArray().get(0);
            assertEquals(b.number, given.getAsJsonObject().get("userCallNumber").getAsString());
            assertEquals(1, given.getAsJsonObject().get("likeItCount").getAsInt());
            // The app also stores the new count locally on its copy of b.
            assertEquals("1", DBHelper.getInstance().getUser(b.number).getLikeItCount());

            // a favourite goes first in the list, before a friend whose name sorts first
            u.host.click(R.id.profile_favorite);
            assertEquals(app.getString(R.string.LN_FRIEND_ADD_FAVORITE), ((TextView) u.host.dialog().findViewById(android.R.id.message)).getText().toString());
            // Favourite is kept locally as the FAVORITES status code.
            assertEquals("FAVORITES", DBHelper.getInstance().getFriendUser(b.number).getFriendStatusCode());
            assertEquals(b.number, FriendsTest.rows(main).get(0).split(" ")[0]);

            // the call button hands the friend to the direct call
            profile.findViewById(R.id.call_btn).performClick();
            // The call is started for a result, so it is read from the profile's next
            // started-for-result activity.
            Intent call = shadowOf(profile).getNextStartedActivityForResult().intent;
            assertEquals(DirectCallActivity.class.getName(), call.getComponent().getClassName());
            assertEquals("Caller", call.getStringExtra("type"));
            assertEquals(b.number, call.getStringExtra("userCallNumber"));
            assertEquals("FRIEND_PAY_DIRECT_CALL", call.getStringExtra("appEventType"));
        }
    }

    @Test
    public void hiddenAndCutOutFriendsLeaveTheListAndComeBackFromTheirLists_aReportCutsOut() {
        u = new SignedIn("F", 1991);
        // b only has an account and no live client; this test needs no chat messages, so the main
        // screen is started without waiting for the chat link.
        String me = u.account.callNumber, b = BackendClient.newAccount("M", 1990).callNumber;
        FriendsTest.befriend(me, b);
        main = MainScreenTest.started(u);
        u.host.click(R.id.main_tab_userlist);
        assertTrue(listed(b));

        stateMenu(b, R.id.dialog_text_hide);
        // The row leaves the list asynchronously once the back end answers, hence the wait rather
        // than a plain assert.
        u.host.until(() -> !listed(b), 5000);
        assertEquals("HIDE", status(me, b));
        // Hidden list: afterwards b is listed again and the back end row is back to NORMAL.
        restore(0, b);
        assertTrue(listed(b));
        assertEquals("NORMAL", status(me, b));

        stateMenu(b, R.id.dialog_text_cutout);
        u.host.until(() -> !listed(b), 5000);
        assertEquals("CUTOUT", status(me, b));
        // The be-cut-out list seen from b names me as the one who cut b out, and it empties once
        // the cut-out is undone.
        assertEquals(me, MainScreenTest.get("api/friend/becutout", "userCallNumber", b).getAsJsonArray().get(0).getAsJsonObject().get("userCallNumber").getAsString());
        restore(1, b);
        assertTrue(listed(b));
        assertEquals("NORMAL", status(me, b));
        assertEquals(0, MainScreenTest.get("api/friend/becutout", "userCallNumber", b).getAsJsonArray().size());

        // two others reported b before: the app's report is the third, which pauses b's account
        for (int i = 0; i < 2; i++)
            BackendClient.call("POST", "api/user/report", "userCallNumber", BackendClient.newAccount("F", 1995).callNumber,
                    "targetCallNumber", b, "reportCode", "VERBAL_ABUSE");
        // Report is the third on b, so the server pauses b's account; the app's report list in
        // DataCash is a Map keyed by call number.
        stateMenu(b, R.id.dialog_text_report);
        assertEquals(app.getString(R.string.LN_CALL_REPORT_RESULT), ShadowToast.getTextOfLatestToast());
        u.host.until(() -> BackendClient.call("GET", "api/user/info", "userCallNumber", b).get("accountPause").getAsBoolean(), 5000);
        // The cast holds because the cached report list is read as a Map, and containsKey(b) shows
        // the report was recorded under b's call number.
        u.host.until(() -> ((Map<?, ?>) DataCash.getInstance().get(DataCashKeys.CASH_KEY_REPORT_USER_LIST)).containsKey(b), 5000);
        // the cut-out is its own request, answered apart from the report
        u.host.until(() -> "CUTOUT".equals(status(me, b)) && !listed(b), 5000);
    }

    @Test
    public void unCuttingARequestSenderAddsHimAsAFriend() throws Exception {
        u = new SignedIn("M", 1994);
        try (Peer c = new Peer("F", 1996)) {
            String me = u.account.callNumber;
            // c's request is made on the back end only, so the app learns of it when it connects.
            c.api("POST", "friend/add", "targetCallNumber", me);
            main = FriendsTest.connected(u);
            u.host.click(R.id.main_tab_userlist);
            // The only row is c's incoming request, shown with the received-request text.
            assertEquals(List.of(c.number + " " + app.getString(R.string.LN_FRIEND_RECV_FRIEND, c.number)), FriendsTest.rows(main));

            stateMenu(c.number, R.id.dialog_text_cutout);
            // After the cut-out the request row is gone and the list is empty.
            assertEquals(List.of(), FriendsTest.rows(main));
            // Undoing the cut-out of a request sender asks first; answering yes accepts the
            // request.
            restore(1, c.number, app.getString(R.string.LN_SETTING_CUTOUT_RELEASE, c.number));
            // The accept goes to c as a type 4 message with the ACCEPT subtype and the accept text
            // carrying my user name.
            u.host.until(() -> c.last(4) != null, 10000);
            assertEquals(FriendRequestSubType.ACCEPT.ordinal(), c.last(4).get("subType").getAsInt());
            assertEquals(app.getString(R.string.LN_FRIEND_RECV_ACCEPT, ArgoConstants.MY_USER_INFO.getUserName()), c.last(4).get("msg").getAsString());
            // Locally the relation with c is the ACCEPT ordinal; on the back end my row is NORMAL
            // and c's row toward me reads RES_ACCEPT.
            assertEquals(FriendRequestSubType.ACCEPT.ordinal(), DBHelper.getInstance().getFriendRelation(c.number));
            assertEquals("NORMAL", status(me, c.number));
            assertEquals("RES_ACCEPT", Peer.row(c.number, me).get("friendRequestStatusCode").getAsString());
            // c now appears as an ordinary friend row rather than a request row.
            assertEquals(List.of(c.number + " United States"), FriendsTest.rows(main));
        }
    }
}
