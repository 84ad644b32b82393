/*
 * Drives direct calls between the signed-in app user and a CallPeer under Robolectric, against the
 * live back end. A CallPeer uses two channels: its Peer's chat connection carries direct-call
 * messages of type 3 (request, reject, cancel), and the signalling client from RandomPeer carries
 * room create, join and leave, offers, answers and in-call chat frames. Tests either have the peer
 * call in and the app press connect, or have the app call out from a friend's profile. They then
 * wait on peer-side state or on screens. Each CallPeer registers in peers, and tearDown closes
 * every one after each test.
 */
package com.zendaza.argo.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zendaza.argo.Activity.main.DirectCallActivity;
import com.zendaza.argo.Activity.main.UserProfileDialogActivity;
import com.zendaza.argo.BackendClient;
import com.zendaza.argo.Dialog.CallEndDialog;
import com.zendaza.argo.Dialog.CustomConfirmDialog;
import com.zendaza.argo.Dialog.PaymentCallDialog;
import com.zendaza.argo.Dialog.PromotionDialog;
import com.zendaza.argo.Fragment.CallPagerFragment;
import com.zendaza.argo.Fragment.RandomPeer;
import com.zendaza.argo.Model.ChatContent;
import com.zendaza.argo.R;
import com.zendaza.argo.SignedIn;
import com.zendaza.argo.Utils.DBHelper;
import com.zendaza.argo.Utils.Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Direct calls between the app and a plain client: ringing, accept, reject, cancel, time-out, hang-up. */
@RunWith(RobolectricTestRunner.class)
public class DirectCallTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Each CallPeer adds itself in its constructor, so tearDown closes it even when a test fails
     * partway.
     */
    private final List<CallPeer> peers = new ArrayList<>();
    /**
     * Set by signIn, or directly by the tests that sign in as a host. callFromProfile,
     * friendAnswersTheRinging and gems read it, so they work only after it is set.
     */
    private SignedIn u;

    @After
    public void tearDown() throws Exception {
        for (CallPeer p : peers) p.close();
    }

    /** The other user of a direct call: its chat connection, a signalling client and the loopback data link. */
    class CallPeer extends RandomPeer {
        final Peer user;
        final String number;
        /**
         * Volatile because onMessage sets it from the signalling client's callbacks while call and
         * the tests read it on the test thread.
         */
        volatile String roomId;

        CallPeer(Peer user) throws Exception {
            super(user.account);
            this.user = user;
            number = user.number;
            peers.add(this);
        }

        CallPeer(String gender) throws Exception {
            // A plain user with birth year 1994.
            this(new Peer(gender, 1994));
        }

        /** Calls the app's user: a room with my offer held in it, then the request over chat. */
        void call(String to, int free) throws Exception {
            // Cleared first, so the wait below sees this call's room and not an earlier one.
            roomId = null;
            send("{\"type\":\"create\",\"userCallNumber\":\"" + number + "\",\"peer\":\"" + to + "\"}");
            // Polls for the "created" reply up to 100 times at 50 ms, about five seconds in all.
            for (int i = 0; roomId == null && i < 100; i++) Thread.sleep(50);
            // The offer goes into the room before the chat request, so it is already there when
            // the app joins.
            offer();
            direct(to, 0, free);
        }

        /** A direct-call message (0 request, 1 reject, 2 cancel) for my room. */
        void direct(String to, int subType, int free) throws Exception {
            JsonObject body = new JsonObject();
            body.addProperty("type", 3);
            body.addProperty("subType", subType);
            body.addProperty("from", number);
            body.addProperty("roomId", roomId);
            body.addProperty("msg", "call");
            body.addProperty("free", free);
            body.addProperty("languageCode", "en");
            user.send(to, body);
        }

        /** Answers the app's request: joins its room, then dials the offer's port. */
        void accept() {
            // Takes the room id from the app's latest type-3 request, so the app's call must have
            // arrived before this runs.
            JsonObject request = user.last(3);
            roomId = request.get("roomId").getAsString();
            send("{\"type\":\"join\",\"userCallNumber\":\"" + number + "\",\"roomId\":\"" + roomId + "\"}");
        }

        @Override
        public void onMessage(String text) {
            JsonObject m = JsonParser.parseString(text).getAsJsonObject();
            String type = m.get("type").getAsString();
            if (type.equals("created")) roomId = m.get("roomId").getAsString();
            if (type.equals("joined") && m.has("offer")) answer(m.getAsJsonObject("offer"));
            super.onMessage(text);
        }

        /** Hangs up: leaves the room and the link closes. */
        void hangUp() throws Exception {
            // Leaving is announced before the link closes, so the app learns that the call ended.
            send("{\"type\":\"leave\"}");
            if (link != null) link.close();
        }

        @Override
        public void close() {
            // Closes the signalling client, then the chat connection, then the link. A failure
            // closing the link is swallowed so teardown goes on to the other peers.
            super.close();
            user.close();
            try {
                if (link != null) link.close();
            } catch (Exception ignored) {
            }
        }
    }

    /** Signs in with those users as friends and waits for the chat connection. */
    private MainActivity signIn(CallPeer... friends) {
        u = new SignedIn("M", 1990);
        // Befriending every given peer happens before the connection is made, so the friend list
        // is loaded complete.
        for (CallPeer f : friends) FriendsTest.befriend(u.account.callNumber, f.number);
        return FriendsTest.connected(u);
    }

    /** Opens the friend's profile card from the friends page and presses its call button. */
    private DirectCallActivity callFromProfile(MainActivity main, String number) {
        // Each step waits for its screen, because the next click acts on whatever screen is
        // current.
        u.host.click(R.id.main_tab_userlist);
        FriendsTest.openRow(main, number);
        u.host.waitFor(UserProfileDialogActivity.class, 5000);
        u.host.click(R.id.call_btn);
        return u.host.waitFor(DirectCallActivity.class, 5000);
    }

    /** The app calls the friend from the profile; while it rings the friend answers its room (1 reject, 2 cancel) and the profile is back. */
    private void friendAnswersTheRinging(CallPeer b, int subType) throws Exception {
        callFromProfile(signIn(b), b.number);
        // The peer learns the room from the app's request and sends the given subtype into that
        // room. The app then drops its call screen back to the profile.
        u.host.until(() -> b.user.last(3) != null, 10000);
        b.roomId = b.user.last(3).get("roomId").getAsString();
        b.direct(u.account.callNumber, subType, 1);
        u.host.waitFor(UserProfileDialogActivity.class, 10000);
    }

    private void talking(DirectCallActivity call) {
        // The disconnect button shows only once the call is talking, so its visibility signals
        // that the call connected.
        u.host.until(() -> call.findViewById(R.id.btn_disconnect).isShown(), 10000);
    }

    /** The last row of the chat room with that user. */
    private static ChatContent lastRow(String number) {
        // Reads the first page of up to 50 rows; an empty room would throw.
        ArrayList<ChatContent> rows = DBHelper.getInstance().loadChatArchiveLimited(0, 50, number);
        return rows.get(rows.size() - 1);
    }

    @Test
    public void theAppCallsAFriendFromTheProfile_theyChatAndTheAppHangsUp() throws Exception {
        CallPeer b = new CallPeer("F");
        MainActivity main = signIn(b);
        // Quick message slot 1 is edited in the settings, so the in-call chat list shows it at
        // position 1.
        MainMenuTest.editQuickMessage(u.host, 1, "Meet at noon?");
        DirectCallActivity call = callFromProfile(main, b.number);
        // While ringing, the caller's layout is showing.
        assertTrue(call.findViewById(R.id.directcall_caller_container).isShown());
        u.host.until(() -> b.user.last(3) != null, 10000);
        JsonObject request = b.user.last(3);
        assertEquals(0, request.get("subType").getAsInt());
        // free is 1 for a call to a friend who is not a host.
        assertEquals(1, request.get("free").getAsInt());
        assertEquals(u.account.callNumber, request.get("from").getAsString());
        // msg is the localized incoming-call text carrying the caller's name from the local
        // database.
        assertEquals(app.getString(R.string.LN_CALL_RECV_CALL, DBHelper.getInstance().getUser(u.account.callNumber).getUserName()),
                request.get("msg").getAsString());

        b.accept();
        talking(call);
        b.chat("hello");
        u.host.until(() -> ((TextView) call.findViewById(R.id.call_recv_chat_up)).getText().toString().equals("hello"), 5000);
        // After row 0 is picked, the typed text is sent as an in-call chat frame, which the peer
        // keeps in frames.
        u.host.click(R.id.btn_chat);
        ((ListView) call.findViewById(R.id.chatting_list)).performItemClick(null, 0, 0);
        ((EditText) call.findViewById(R.id.call_chat_edit_text)).setText("hi there");
        u.host.click(R.id.btn_send_message);
        u.host.until(() -> !b.frames.isEmpty(), 5000);
        assertEquals("hi there", b.frames.get(0).get("message").getAsString());
        u.host.click(R.id.btn_chat);
        // Row 1 holds the quick message edited above; picking it sends that text as the second
        // frame.
        assertEquals("Meet at noon?", ((ListView) call.findViewById(R.id.chatting_list)).getAdapter().getItem(1));
        ((ListView) call.findViewById(R.id.chatting_list)).performItemClick(null, 1, 1);      // as edited in the settings
        u.host.until(() -> b.frames.size() > 1, 5000);
        assertEquals("Meet at noon?", b.frames.get(1).get("message").getAsString());

        u.host.click(R.id.btn_disconnect);
        // received holds signalling message types; "leave" shows that the app left the room.
        u.host.until(() -> b.received.contains("leave"), 5000);
        u.host.waitFor(UserProfileDialogActivity.class, 5000);
        assertTrue(u.host.dialog() instanceof CallEndDialog);
        ChatContent row = lastRow(b.number);
        // The call row is written as sent by the caller, and its text is a duration matching
        // 00:00:ss for a call under a minute.
        assertEquals(17, row.getType());
        assertFalse(row.isRecved());
        assertTrue(row.getMsg().matches("00:00:\\d\\d"));
        // The same row becomes the room's last chat.
        assertEquals(17, DBHelper.getInstance().getAllLastChat().get(b.number).getType());
    }

    @Test
    public void aFriendCallsTheApp_itRingsTheAppAcceptsAndTheCallerHangsUp() throws Exception {
        CallPeer a = new CallPeer("F");
        MainActivity main = signIn(a);
        a.call(u.account.callNumber, 1);
        DirectCallActivity call = u.host.waitFor(DirectCallActivity.class, 10000);
        // The receiver layout shows without the payment image because the call came with free set
        // to 1.
        assertTrue(call.findViewById(R.id.directcall_reciever_container).isShown());
        assertFalse(call.findViewById(R.id.directcall_reciever_payment_img).isShown());
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        // Ringing vibrates, and pressing connect stops it.
        assertTrue(shadowOf(vibrator).isVibrating());

        u.host.click(R.id.btn_directcall_connect);
        assertFalse(shadowOf(vibrator).isVibrating());
        talking(call);
        // Either a "joined" or an "answer" seen by the peer proves the app entered its room.
        assertTrue(a.received.contains("joined") || a.received.contains("answer"));
        a.chat("hello");
        u.host.until(() -> ((TextView) call.findViewById(R.id.call_recv_chat_up)).getText().toString().equals("hello"), 5000);

        a.hangUp();
        // The peer's hang-up closes the call screen and returns to main with the end dialog.
        u.host.waitFor(MainActivity.class, 10000);
        assertTrue(u.host.dialog() instanceof CallEndDialog);
        ChatContent row = lastRow(a.number);
        assertEquals(17, row.getType());
        assertTrue(row.isRecved());
        u.host.click(R.id.main_tab_chatlist);
        ListView rooms = main.findViewById(R.id.chat_room_list);
        View first = rooms.getAdapter().getView(0, null, rooms);
        assertEquals(a.number, rooms.getAdapter().getItem(0));
        // The room list's first row is the caller, showing the call row's text.
        assertEquals(row.getMsg(), ((TextView) first.findViewById(R.id.row_text)).getText().toString());
    }

    @Test
    public void theCalledFriendRejects_theCallerSeesTheCallEndAndADeclinedNote() throws Exception {
        CallPeer b = new CallPeer("F");
        friendAnswersTheRinging(b, 1);
        assertTrue(u.host.dialog() instanceof CallEndDialog);
        ChatContent row = lastRow(b.number);
        // A reject (subType 1) leaves a row whose text is the localized declined note.
        assertEquals(16, row.getType());
        assertEquals(app.getString(R.string.LN_FRIEND_DIRECTCALL_REJECT), row.getMsg());
    }

    @Test
    public void theCallerCancelsWhileItRings_theRingingScreenCloses() throws Exception {
        CallPeer a = new CallPeer("F");
        signIn(a);
        a.call(u.account.callNumber, 1);
        DirectCallActivity call = u.host.waitFor(DirectCallActivity.class, 10000);
        assertTrue(call.findViewById(R.id.directcall_reciever_container).isShown());
        // A cancel (subType 2) while ringing closes the screen and stops the vibration.
        a.direct(u.account.callNumber, 2, 1);
        u.host.waitFor(MainActivity.class, 10000);
        assertFalse(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        ChatContent row = lastRow(a.number);
        // The cancelled call leaves a row marked as received.
        assertEquals(15, row.getType());
        assertTrue(row.isRecved());
    }

    @Test
    public void theAppCancelsItsCallBeforeTheFriendAnswers() throws Exception {
        CallPeer b = new CallPeer("F");
        MainActivity main = signIn(b);
        callFromProfile(main, b.number);
        u.host.until(() -> b.user.last(3) != null, 10000);
        String room = b.user.last(3).get("roomId").getAsString();
        // Cancelling sends subType 2 for the same room the request named.
        u.host.click(R.id.btn_directcall_cancel);
        u.host.until(() -> b.user.last(3).get("subType").getAsInt() == 2, 5000);
        assertEquals(room, b.user.last(3).get("roomId").getAsString());
        u.host.waitFor(UserProfileDialogActivity.class, 5000);
    }

    @Test
    public void theFriendCancelsAfterTheAppOpenedItsRoom_theAppLeavesTheRoom() throws Exception {
        CallPeer b = new CallPeer("F");
        friendAnswersTheRinging(b, 2);
        // Joining after the cancel fails: the signalling side replies "invalid" because the app's
        // room is gone.
        b.accept();            // the room went with the call
        u.host.until(() -> b.received.contains("invalid"), 5000);
    }

    @Test
    public void cameraAndMicrophoneDeniedWithARationale_theCallScreenEnds() throws Exception {
        CallPeer b = new CallPeer("F");
        MainActivity main = signIn(b);
        String[] both = {android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO};
        // Both permissions are denied with a rationale and the host grants nothing, so the call
        // button returns to the profile without sending a request.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(both);
        for (String p : both) shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(p, true);
        u.host.grantPermissions = false;
        u.host.click(R.id.main_tab_userlist);
        FriendsTest.openRow(main, b.number);
        UserProfileDialogActivity profile = u.host.waitFor(UserProfileDialogActivity.class, 5000);
        u.host.click(R.id.call_btn);
        u.host.until(() -> u.host.current() == profile, 5000);
        assertEquals(null, b.user.last(3));
    }

    @Test
    public void withTheDataChannelOffATapOnTheCallScreenKeepsIt() throws Exception {
        CallPeer b = new CallPeer("F");
        MainActivity main = signIn(b);
        // The data channel is turned off before the call; a tap on the screen then leaves the
        // caller layout in place.
        Utils.putSharedPrefBoolean(app.getString(R.string.pref_enable_datachannel_key), false);
        DirectCallActivity call = callFromProfile(main, b.number);
        u.host.click(R.id.parent_view);
        assertTrue(call.findViewById(R.id.directcall_caller_container).isShown());
        u.host.click(R.id.btn_directcall_cancel);
        u.host.waitFor(UserProfileDialogActivity.class, 5000);
    }

    @Test
    public void nobodyAnswersIn30Seconds_theCallerCancels() throws Exception {
        CallPeer b = new CallPeer("F");
        MainActivity main = signIn(b);
        callFromProfile(main, b.number);
        u.host.until(() -> b.user.last(3) != null, 10000);
        String room = b.user.last(3).get("roomId").getAsString();
        // Wall-clock time is used because the wait runs in real time. More than 25 seconds before
        // the cancel shows it did not come early, and the 40-second budget leaves slack.
        long rang = System.currentTimeMillis();
        u.host.until(() -> b.user.last(3).get("subType").getAsInt() == 2, 40000);
        assertTrue(System.currentTimeMillis() - rang > 25000);
        assertEquals(room, b.user.last(3).get("roomId").getAsString());
        u.host.waitFor(UserProfileDialogActivity.class, 5000);
        // The room closed with the time-out, so a late join is refused as "invalid".
        b.accept();            // the room went with the caller
        u.host.until(() -> b.received.contains("invalid"), 5000);
    }

    private static BackendClient.Account host() {
        BackendClient.Account h = new BackendClient.Account();
        // A random eight-character prefix keeps each run's host email unique.
        h.email = "h" + UUID.randomUUID().toString().substring(0, 8) + "@test.example";
        h.password = "pw12345";
        // The admin endpoint creates a host account and returns its call number, which is kept on
        // the Account.
        h.callNumber = BackendClient.call("POST", "admin/host/create", "email", h.email, "password", h.password,
                "birthYear", "1998", "genderCode", "F", "languageCode", "en", "countryCode", "US", "checkCycle", "60",
                "checkTime", "5").get("userCallNumber").getAsString();
        return h;
    }

    private int gems() {
        // Reads the user's token balance from the back end, not from the app's stored copy.
        return BackendClient.call("GET", "api/token/remain", "userCallNumber", u.account.callNumber).get("tokenBalances").getAsInt();
    }

    @Test
    public void callingAHostCostsGems_tooFewOffersThePurchaseEnoughAreSpentOnceConnected() throws Exception {
        CallPeer h = new CallPeer(new Peer(host()));
        u = new SignedIn("M", 1990);
        FriendsTest.befriend(u.account.callNumber, h.number);
        BackendClient.grant(u.account.callNumber, 40);                      // too few for the host's 60
        MainActivity main = FriendsTest.connected(u);
        u.host.click(R.id.main_tab_userlist);
        FriendsTest.openRow(main, h.number);
        UserProfileDialogActivity profile = u.host.waitFor(UserProfileDialogActivity.class, 5000);
        String price = app.getString(R.string.LN_DIRECTCALL_COST_BALANCE, "60");
        u.host.click(R.id.call_btn);
        // With too few gems, a confirm dialog quotes the price; cancelling ends the attempt.
        u.host.until(() -> u.host.dialog() instanceof CustomConfirmDialog, 5000);
        assertEquals(price, ((TextView) u.host.dialog().findViewById(R.id.dialog_content)).getText().toString());
        u.host.click(R.id.dialog_cancel);

        BackendClient.grant(u.account.callNumber, 100);
        // 40 plus 100 makes 140; the wait lasts until the app's stored balance catches up.
        u.host.until(() -> Utils.getSharedPrefInt(app.getString(R.string.pref_remain_token)) == 140, 10000);
        u.host.advance(1000);          // the call button takes a second to come back
        profile.findViewById(R.id.call_btn).performClick();
        // With enough gems, an alert quotes the same price, and button1 confirms the call.
        u.host.until(() -> u.host.dialog() instanceof AlertDialog, 5000);
        assertEquals(price, ((TextView) u.host.dialog().findViewById(android.R.id.message)).getText().toString());
        u.host.click(android.R.id.button1);
        DirectCallActivity call = u.host.waitFor(DirectCallActivity.class, 5000);
        u.host.until(() -> h.user.last(3) != null, 10000);
        assertEquals(0, h.user.last(3).get("free").getAsInt());
        // Nothing is charged while ringing, so the balance is still 140.
        assertEquals(140, gems());

        h.accept();
        talking(call);
        // Connecting charges the host's 60: 140 minus 60 leaves 80.
        u.host.until(() -> gems() == 80, 5000);
        u.host.click(R.id.btn_disconnect);
        u.host.waitFor(UserProfileDialogActivity.class, 10000);
        boolean event = false;
        // Scans the whole log, since the payment event may sit anywhere among the records.
        for (JsonElement r : BackendClient.call("GET", "admin/user/log", "userCallNumber", u.account.callNumber).getAsJsonArray("records"))
            event |= r.getAsJsonObject().get("kind").getAsString().equals("app/event")
                    && r.getAsJsonObject().get("appEventType").getAsString().equals("FRIEND_PAY_DIRECT_CALL");
        assertTrue(event);

        // the next call: the gems go elsewhere before the host answers, so its first minute cannot be paid
        u.host.click(R.id.call_end_confirm);
        // Counting messages first lets the wait below see only the new request.
        int requests = h.user.received.size();
        profile.findViewById(R.id.call_btn).performClick();
        u.host.until(() -> u.host.dialog() instanceof AlertDialog, 5000);
        u.host.click(android.R.id.button1);
        DirectCallActivity second = u.host.waitFor(DirectCallActivity.class, 5000);
        u.host.until(() -> h.user.received.size() > requests, 10000);
        // Spending the tokens before the host answers drains the balance: 80 minus 60 leaves 20,
        // so the first minute cannot be paid.
        BackendClient.call("POST", "api/token/use", "userCallNumber", u.account.callNumber, "whereUseCode", "D001");
        h.accept();
        u.host.waitFor(UserProfileDialogActivity.class, 10000);
        // The call screen finishes, and a promotion dialog explains that the tokens ran out.
        assertTrue(second.isFinishing());
        assertTrue(u.host.dialog() instanceof PromotionDialog);
        assertEquals(app.getString(R.string.LN_DIRECTCALL_END_NOT_ENOUGH_TOKEN),
                ((TextView) u.host.dialog().findViewById(R.id.promotion_text)).getText().toString());
        assertEquals(20, gems());
    }

    @Test
    public void aHostTakesAPaidCall_andReportsItsLengthAtTheEnd() throws Exception {
        BackendClient.Account me = host();
        // Signs in as the host, so incoming calls arrive as paid calls.
        u = new SignedIn(me);
        FriendsTest.connected(u);
        CallPeer a = new CallPeer("M");
        a.call(me.callNumber, 0);
        DirectCallActivity call = u.host.waitFor(DirectCallActivity.class, 10000);
        // free 0 makes the receiver layout show the payment image.
        assertTrue(call.findViewById(R.id.directcall_reciever_payment_img).isShown());
        u.host.click(R.id.btn_directcall_connect);
        talking(call);
        // 1.5 simulated seconds of talk make the reported length at least one second.
        u.host.advance(1500);
        a.hangUp();
        u.host.waitFor(MainActivity.class, 10000);
        // The log entry arrives asynchronously; the loop then keeps the last
        // "host/directcall/result" record it finds.
        u.host.until(() -> BackendClient.call("GET", "admin/user/log", "userCallNumber", me.callNumber).getAsJsonArray("records").size() > 0, 5000);
        JsonObject result = null;
        for (JsonElement r : BackendClient.call("GET", "admin/user/log", "userCallNumber", me.callNumber).getAsJsonArray("records"))
            if (r.getAsJsonObject().get("kind").getAsString().equals("host/directcall/result")) result = r.getAsJsonObject();
        assertEquals(a.number, result.get("callerUserCallNumber").getAsString());
        assertTrue(result.get("directCallTime").getAsInt() >= 1);
    }

    @Test
    public void aSecondCallDuringACall_theAppEndsTheFirstAndTakesTheNew() throws Exception {
        CallPeer a = new CallPeer("F"), c = new CallPeer("F");
        signIn(a, c);
        a.call(u.account.callNumber, 1);
        DirectCallActivity first = u.host.waitFor(DirectCallActivity.class, 10000);
        u.host.click(R.id.btn_directcall_connect);
        talking(first);

        // declined: the call goes on
        c.call(u.account.callNumber, 1);
        // A second call during a talk asks first, with a message built from two strings joined by
        // a newline.
        u.host.until(() -> u.host.dialog() instanceof AlertDialog, 10000);
        assertEquals(app.getString(R.string.LN_CALL_DISCON_N_CALL) + "\n" + app.getString(R.string.LN_FRIEND_ACCEPT),
                ((TextView) u.host.dialog().findViewById(android.R.id.message)).getText().toString());
        // Declining sends c a reject (subType 1) for c's room, and the first call goes on.
        u.host.click(android.R.id.button2);
        u.host.until(() -> c.user.last(3) != null, 10000);
        assertEquals(1, c.user.last(3).get("subType").getAsInt());
        assertEquals(c.roomId, c.user.last(3).get("roomId").getAsString());
        c.hangUp();
        u.host.advance(500);
        assertTrue(first.findViewById(R.id.btn_disconnect).isShown());

        // taken: the first call ends
        c.call(u.account.callNumber, 1);
        u.host.until(() -> u.host.dialog() instanceof AlertDialog, 10000);
        // Taking the new call sends a reject for the first room to a and leaves that room.
        u.host.click(android.R.id.button1);
        u.host.until(() -> a.user.last(3) != null && a.received.contains("leave"), 10000);
        assertEquals(1, a.user.last(3).get("subType").getAsInt());
        assertEquals(a.roomId, a.user.last(3).get("roomId").getAsString());

        // Waits for a call screen other than the first, the one opened for c.
        u.host.until(() -> u.host.current() instanceof DirectCallActivity && u.host.current() != first, 10000);
        DirectCallActivity second = (DirectCallActivity) u.host.current();
        u.host.click(R.id.btn_directcall_connect);
        talking(second);
        c.chat("it's me");
        u.host.until(() -> ((TextView) second.findViewById(R.id.call_recv_chat_up)).getText().toString().equals("it's me"), 5000);
    }

    @Test
    public void aPaidCallComesWhileAHostIsMatching_takingItEndsTheMatchingAndOpensTheCallAccepted() throws Exception {
        BackendClient.Account me = host();
        u = new SignedIn(me);
        MainActivity main = FriendsTest.connected(u);
        u.host.click(R.id.main_tab_callpager);
        // Page 3 is the call pager; its page 1 starts random matching.
        CallPagerFragment pager = (CallPagerFragment) main.mSectionsPagerAdapter.getItem(3);
        pager.mViewPager.setCurrentItem(1);
        u.host.until(pager::isMatching, 5000);

        CallPeer a = new CallPeer("M");
        a.call(me.callNumber, 0);
        u.host.until(() -> u.host.dialog() instanceof PaymentCallDialog, 10000);
        // Accepting the paid-call dialog stops matching and opens the call screen already
        // accepted, so the receiver layout is hidden and no connect press is needed.
        u.host.click(R.id.payment_call_accept);
        assertFalse(pager.isMatching());
        DirectCallActivity call = u.host.waitFor(DirectCallActivity.class, 5000);
        assertFalse(call.findViewById(R.id.directcall_reciever_container).isShown());
        talking(call);
    }
}
