package com.zendaza.argo.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zendaza.argo.BackendClient;
import com.zendaza.argo.Activity.main.AddUserDialogActivity;
import com.zendaza.argo.Activity.main.ChatDialogActivity;
import com.zendaza.argo.Activity.main.UserProfileDialogActivity;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Base.ArgoConstants.FriendRequestSubType;
import com.zendaza.argo.Chat.ChatXMPP;
import com.zendaza.argo.Model.ChatContent;
import com.zendaza.argo.Model.FriendItem;
import com.zendaza.argo.R;
import com.zendaza.argo.SignedIn;
import com.zendaza.argo.Utils.DBHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Friend requests between the app and a plain client, both ways, and the search by call number. */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {
    private final Context app = RuntimeEnvironment.getApplication();

    static MainActivity connected(SignedIn u) {
        MainActivity main = MainScreenTest.started(u);
        u.host.until(() -> ChatXMPP.getInstance().isConnected(), 10000);
        return main;
    }

    /** The friends page's rows: call number and the row's line of text. */
    static List<String> rows(MainActivity main) {
        ListView list = main.findViewById(R.id.user_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((FriendItem) list.getAdapter().getItem(i)).getFriendUserCallNumber() + " " + ((TextView) row.findViewById(R.id.row_text)).getText());
        }
        return rows;
    }

    static void openRow(MainActivity main, String number) {
        ListView list = main.findViewById(R.id.user_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((FriendItem) list.getAdapter().getItem(i)).getFriendUserCallNumber().equals(number)) {
                list.performItemClick(null, i, i);
                return;
            }
        throw new AssertionError("no row " + number);
    }

    /** Types the ID into the search and waits for its answer: the name found, or the error text. */
    private static String search(SignedIn u, AddUserDialogActivity add, String id) {
        TextView name = add.findViewById(R.id.friend_name_view), error = add.findViewById(R.id.search_result_view);
        name.setText("");
        error.setText("");
        ((EditText) add.findViewById(R.id.search_id)).setText(id);
        u.host.click(R.id.search_user_btn);
        u.host.until(() -> name.length() > 0 || error.length() > 0, 5000);
        return (name.getVisibility() == View.VISIBLE ? name : error).getText().toString();
    }

    private static String lastLine(String number) {
        ArrayList<ChatContent> chat = DBHelper.getInstance().loadChatArchiveLimited(0, 50, number);
        return chat.get(chat.size() - 1).getMsg();
    }

    @Test
    public void theAppFindsUsersByIdAndAsksThem_oneAcceptsOneRefuses() throws Exception {
        SignedIn u = new SignedIn("M", 1990);
        try (Peer b = new Peer("F", 1994); Peer c = new Peer("F", 1995)) {
            MainActivity main = connected(u);
            String me = u.account.callNumber, myName = ArgoConstants.MY_USER_INFO.getUserName();
            u.host.click(R.id.main_tab_userlist);
            for (Peer p : new Peer[]{b, c}) {
                u.host.click(R.id.btn_find_user);
                AddUserDialogActivity add = u.host.waitFor(AddUserDialogActivity.class, 5000);
                assertEquals(p.number, search(u, add, p.number.toUpperCase()));   // the field takes it in lower case
                u.host.click(R.id.btn_add_user);
                u.host.waitFor(MainActivity.class, 5000);
            }
            u.host.until(() -> b.last(4) != null && c.last(4) != null, 10000);
            JsonObject request = b.last(4);
            assertEquals(FriendRequestSubType.REQ.ordinal(), request.get("subType").getAsInt());
            assertEquals(me, request.get("from").getAsString());
            assertEquals(app.getString(R.string.LN_FRIEND_RECV_FRIEND, myName), request.get("msg").getAsString());
            assertEquals("RECV", Peer.row(b.number, me).get("friendRequestStatusCode").getAsString());
            assertEquals(app.getString(R.string.LN_FRIEND_SEND_FRIEND, b.number), lastLine(b.number));
            assertTrue(rows(main).containsAll(List.of(b.number + " United States", c.number + " United States")));

            // b accepts, c refuses: each answers on the back end, then tells the app
            b.api("POST", "friend/add/response", "targetCallNumber", me, "friendRequestStatusCode", "ACCEPT");
            b.send(me, 4, FriendRequestSubType.ACCEPT.ordinal(), b.number + " accepted your friend request.");
            c.api("POST", "friend/add/response", "targetCallNumber", me, "friendRequestStatusCode", "IGNORE");
            c.send(me, 4, FriendRequestSubType.IGNORE.ordinal(), "");
            DBHelper db = DBHelper.getInstance();
            u.host.until(() -> db.getFriendRelation(b.number) == FriendRequestSubType.RES_ACCEPT.ordinal()
                    && db.getFriendRelation(c.number) == FriendRequestSubType.RES_IGNORE.ordinal(), 10000);
            assertEquals(b.number + " accepted your friend request.", lastLine(b.number));
            assertEquals(app.getString(R.string.LN_FRIEND_SEND_FRIEND, c.number), lastLine(c.number));
            assertEquals("RES_ACCEPT", Peer.row(me, b.number).get("friendRequestStatusCode").getAsString());
            assertEquals("NORMAL", Peer.row(b.number, me).get("friendStatusCode").getAsString());
            assertEquals("RES_IGNORE", Peer.row(me, c.number).get("friendRequestStatusCode").getAsString());
            assertTrue(rows(main).contains(b.number + " United States"));
        }
    }

    @Test
    public void theClientsRequestsArriveAndTheAppAcceptsOneRefusesOne() throws Exception {
        SignedIn u = new SignedIn("F", 1992);
        try (Peer b = new Peer("M", 1991); Peer c = new Peer("M", 1993)) {
            MainActivity main = connected(u);
            String me = u.account.callNumber, myName = ArgoConstants.MY_USER_INFO.getUserName();
            for (Peer p : new Peer[]{b, c}) {
                p.api("POST", "friend/add", "targetCallNumber", me);
                p.send(me, 4, FriendRequestSubType.REQ.ordinal(), p.number + " wants to be your friend.");
            }
            DBHelper db = DBHelper.getInstance();
            u.host.until(() -> db.getFriendRelation(b.number) == FriendRequestSubType.RECV.ordinal()
                    && db.getFriendRelation(c.number) == FriendRequestSubType.RECV.ordinal(), 10000);
            u.host.click(R.id.main_tab_userlist);
            assertEquals(List.of(b.number + " " + app.getString(R.string.LN_FRIEND_RECV_FRIEND, b.number),
                    c.number + " " + app.getString(R.string.LN_FRIEND_RECV_FRIEND, c.number)).stream().sorted().toList(), rows(main).stream().sorted().toList());

            // a request row opens the profile, its message button the chat with the request's banner
            for (Peer p : new Peer[]{b, c}) {
                openRow(main, p.number);
                u.host.waitFor(UserProfileDialogActivity.class, 5000);
                u.host.click(R.id.message_btn);
                ChatDialogActivity chat = u.host.waitFor(ChatDialogActivity.class, 5000);
                assertEquals(View.VISIBLE, chat.findViewById(R.id.chat_addfriend_view).getVisibility());
                u.host.click(p == b ? R.id.chat_approval : R.id.chat_disapproval);
                u.host.until(() -> p.last(4) != null, 10000);
                u.host.click(R.id.chat_title_back);
                u.host.waitFor(MainActivity.class, 5000);
            }
            JsonObject accept = b.last(4), refuse = c.last(4);
            assertEquals(FriendRequestSubType.ACCEPT.ordinal(), accept.get("subType").getAsInt());
            assertEquals(app.getString(R.string.LN_FRIEND_RECV_ACCEPT, myName), accept.get("msg").getAsString());
            assertEquals(FriendRequestSubType.IGNORE.ordinal(), refuse.get("subType").getAsInt());
            assertEquals("", refuse.get("msg").getAsString());
            assertEquals(app.getString(R.string.LN_FRIEND_ACCEPT_FRIEND, b.number), lastLine(b.number));
            assertEquals(app.getString(R.string.LN_FRIEND_REJECT_FRIEND, c.number), lastLine(c.number));
            assertEquals("RES_ACCEPT", Peer.row(b.number, me).get("friendRequestStatusCode").getAsString());
            assertEquals("NORMAL", Peer.row(me, b.number).get("friendStatusCode").getAsString());
            assertEquals("RES_IGNORE", Peer.row(c.number, me).get("friendRequestStatusCode").getAsString());
            assertEquals(List.of(b.number + " United States"), rows(main));
        }
    }

    /** Both are friends on the back end before the app starts (its sync brings the friend). */
    static void befriend(String me, String other) {
        BackendClient.call("POST", "api/friend/add", "userCallNumber", other, "targetCallNumber", me);
        BackendClient.call("POST", "api/friend/add/response", "userCallNumber", me, "targetCallNumber", other, "friendRequestStatusCode", "ACCEPT");
    }

    @Test
    public void theSearchAnswersUnknownLeftStoppedInvalidOwnAndFriendIds() {
        SignedIn u = new SignedIn("M", 1989);
        String me = u.account.callNumber;
        String left = BackendClient.newAccount("F", 1990).callNumber, stopped = BackendClient.newAccount("F", 1991).callNumber,
                friend = BackendClient.newAccount("F", 1992).callNumber, leaving = BackendClient.newAccount("F", 1993).callNumber;
        BackendClient.call("POST", "api/user/delete", "userCallNumber", left);
        BackendClient.call("POST", "admin/user/status", "userCallNumber", stopped, "userStatus", "SUSPEND");
        befriend(me, friend);
        MainScreenTest.started(u);
        u.host.click(R.id.main_tab_userlist);
        u.host.click(R.id.btn_find_user);
        AddUserDialogActivity add = u.host.waitFor(AddUserDialogActivity.class, 5000);
        assertEquals(me, ((TextView) add.findViewById(R.id.my_id_view)).getText().toString());

        assertEquals(app.getString(R.string.LN_FRIEND_NO_RESULT), search(u, add, "nobody00"));
        assertEquals(app.getString(R.string.LN_FRIEND_LEAVE_USER), search(u, add, left));
        assertEquals(app.getString(R.string.LN_FRIEND_STOP_USER), search(u, add, stopped));
        assertEquals(app.getString(R.string.LN_FRIEND_VALID_CALLNUMBER), search(u, add, "ab-12"));
        assertEquals(app.getString(R.string.LN_FRIEND_EXIT_FRIEND), search(u, add, friend));
        assertEquals(View.INVISIBLE, add.findViewById(R.id.btn_add_user).getVisibility());
        assertEquals(me, search(u, add, me));
        assertFalse(add.findViewById(R.id.btn_add_user).isEnabled());

        // found, then gone before the request
        assertEquals(leaving, search(u, add, leaving));
        BackendClient.call("POST", "api/user/delete", "userCallNumber", leaving);
        u.host.click(R.id.btn_add_user);
        u.host.until(() -> app.getString(R.string.LN_FRIEND_LEAVE_USER).equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertEquals(-25535, DBHelper.getInstance().getFriendRelation(leaving));
    }
}
