/*
 * Tests requests between the two users of an InCall. Private-chat asks travel as data-channel
 * frames, while friend requests and a private-chat ask sent by chat go over XMPP. A report is
 * checked through the back end's admin log. chatOnline logs the peer into the local XMPP server,
 * so chatSend can deliver JSON bodies to the app and chatIn collects what the app sends back.
 * dialogText and answer read and press the app's dialog.
 */
package com.zendaza.argo.Fragment;

import static com.zendaza.argo.Fragment.InCall.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zendaza.argo.BackendClient;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Chat.ChatXMPP;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.DBHelper;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.StanzaBuilder;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Requests between the two users of a random call: private chat, friends, and a report of the other user. */
@RunWith(RobolectricTestRunner.class)
public class InCallRequestsTest {
    private InCall c;
    private XMPPTCPConnection xmpp;
    /**
     * A CopyOnWriteArrayList is used because Smack's listener adds to it on its own thread while
     * the test reads it.
     */
    private final List<JsonObject> chatIn = new CopyOnWriteArrayList<>();

    @After
    public void tearDown() throws Exception {
        // The XMPP session is closed before the call and the app are torn down.
        if (xmpp != null) xmpp.disconnect();
        if (c != null) c.close();
    }

    /** The other user comes online on the chat server; what reaches it goes to chatIn. */
    private void chatOnline() throws Exception {
        BackendClient.Account a = c.peer.account;
        // Logs in with the peer's call number and the local part of its e-mail as the password, on
        // localhost port 5222 without TLS.
        xmpp = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setUsernameAndPassword(a.callNumber, a.email.substring(0, a.email.lastIndexOf('@')))
                .setXmppDomain("localhost").setHost("127.0.0.1").setPort(5222)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled).build());
        // Only message stanzas with a body are kept, and each body is parsed as a JSON object.
        xmpp.addAsyncStanzaListener(s -> chatIn.add(JsonParser.parseString(((Message) s).getBody()).getAsJsonObject()),
                s -> StanzaTypeFilter.MESSAGE.accept(s) && ((Message) s).getBody() != null);
        xmpp.connect().login();
        // The test waits for the app's own XMPP client to connect, so a message sent next is not
        // sent before the app is online.
        c.me.host.until(() -> ChatXMPP.getInstance().isConnected(), 10000);
    }

    private void chatSend(String body) throws Exception {
        // The app's address is its call number in lower case at localhost.
        xmpp.sendStanza(StanzaBuilder.buildMessage().to(c.me.account.callNumber.toLowerCase() + "@localhost")
                .ofType(Message.Type.chat).setBody(body).build());
    }

    /**
     * Waits up to 5 s for the index-th message from the app, counted from 0 in order of arrival.
     */
    private JsonObject chatReceived(int index) {
        c.me.host.until(() -> chatIn.size() > index, 5000);
        return chatIn.get(index);
    }

    private String dialogText() {
        c.me.host.until(() -> c.me.host.dialog() != null, 5000);
        // The dialog text is read from the AlertDialog's standard message view after waiting up to
        // 5 s for a dialog.
        return ((TextView) c.me.host.dialog().findViewById(android.R.id.message)).getText().toString();
    }

    private void answer(int button) {
        c.me.host.dialog().findViewById(button).performClick();
        c.me.host.advance(0);
    }

    private String peerName() {
        // The app's dialogs name the peer by its call number, so the expected texts are built from
        // it.
        return c.peer.account.callNumber;
    }

    private static String s(int id, Object... args) {
        // Formats an app string resource with the given arguments, to compare with what the app
        // shows.
        return org.robolectric.RuntimeEnvironment.getApplication().getString(id, args);
    }

    @Test
    public void aPrivateChatIsAskedAndAcceptedEitherWay() throws Exception {
        c = new InCall("en");
        c.click(R.id.btn_private_chat);
        assertEquals(s(R.string.LN_REQUEST_PRIVATE_CHAT), dialogText());
        answer(android.R.id.button1);
        JsonObject asked = c.frame(0);
        assertEquals("privateChat", asked.get("type").getAsString());
        // In these frames msgType 0 is the ask, 1 the acceptance and 2 the denial, as the steps
        // below use them.
        assertEquals(0, asked.get("msgType").getAsInt());

        c.peer.data(message("type", "privateChat", "msgType", 1, "extra", ""));
        assertTrue(dialogText().startsWith(s(R.string.LN_RECV_ACCEPT_PRIVATE_CHAT, peerName())));
        answer(android.R.id.button1);
        // Once the private chat is accepted, both the private-chat button and the report button
        // are hidden.
        assertEquals(View.GONE, c.page.findViewById(R.id.btn_private_chat).getVisibility());
        assertEquals(View.GONE, c.page.findViewById(R.id.report_btn).getVisibility());

        c.peer.data(message("type", "privateChat", "msgType", 0, "extra", ""));
        assertTrue(dialogText().startsWith(s(R.string.LN_RECV_PRIVATE_CHAT, peerName())));
        answer(android.R.id.button1);                                           // accept
        assertEquals(1, c.frame(1).get("msgType").getAsInt());
    }

    @Test
    public void aPrivateChatIsAskedAndDeniedEitherWayAndAskedOverChat() throws Exception {
        c = new InCall("en");
        c.click(R.id.btn_private_chat);
        answer(android.R.id.button1);
        assertEquals(0, c.frame(0).get("msgType").getAsInt());
        c.peer.data(message("type", "privateChat", "msgType", 2, "extra", ""));
        assertTrue(dialogText().startsWith(s(R.string.LN_RECV_REJECT_PRIVATE_CHAT, peerName())));
        answer(android.R.id.button1);
        // After a denial the private-chat button stays visible, so the user can ask again.
        assertEquals(View.VISIBLE, c.page.findViewById(R.id.btn_private_chat).getVisibility());

        c.peer.data(message("type", "privateChat", "msgType", 0, "extra", ""));
        dialogText();
        answer(android.R.id.button2);                                           // deny
        assertEquals(2, c.frame(1).get("msgType").getAsInt());

        chatOnline();                                                            // the request as a chat message
        // A chat message of type 7 and subType 0 carries the ask. The app's acceptance comes back
        // as type 7 and subType 4, from this user.
        chatSend("{\"type\":7,\"subType\":0,\"from\":\"" + peerName() + "\",\"msg\":\"Shall we talk alone?\"}");
        assertTrue(dialogText().startsWith("Shall we talk alone?"));
        answer(android.R.id.button1);
        JsonObject accepted = chatReceived(0);
        assertEquals(7, accepted.get("type").getAsInt());
        assertEquals(4, accepted.get("subType").getAsInt());
        assertEquals(c.me.account.callNumber, accepted.get("from").getAsString());
        assertEquals(View.GONE, c.page.findViewById(R.id.btn_private_chat).getVisibility());
    }

    /** The other user's relation with the user on the back end ("REQ", "RECV", "ACCEPT", ...), or null. */
    private static String relation(String owner, String other) {
        // The owner's friend rows from the back end, returned as a JSON array, so request is used
        // instead of call.
        JsonArray rows = JsonParser.parseString(new String(BackendClient.request("GET", "api/friend/list", "userCallNumber", owner),
                StandardCharsets.UTF_8)).getAsJsonArray();
        for (JsonElement e : rows)
            if (e.getAsJsonObject().get("friendUserCallNumber").getAsString().equals(other))
                return e.getAsJsonObject().get("friendRequestStatusCode").getAsString();
        return null;
    }

    @Test
    public void aFriendRequestInTheCallIsAcceptedAndBothAreFriends() throws Exception {
        c = new InCall("en");
        chatOnline();
        String me = c.me.account.callNumber, peer = peerName();
        // The add button sends a type 4, subType 0 chat message and leaves a RECV row on the
        // peer's side of the back end.
        c.click(R.id.btn_add_user);
        JsonObject request = chatReceived(0);
        assertEquals(4, request.get("type").getAsInt());
        assertEquals(0, request.get("subType").getAsInt());
        assertEquals("RECV", relation(peer, me));
        // The peer accepts on the back end first and then tells the app with a type 4, subType 4
        // message, which turns the app's local relation into RES_ACCEPT.
        BackendClient.call("POST", "api/friend/add/response", "userCallNumber", peer, "targetCallNumber", me,
                "friendRequestStatusCode", "ACCEPT");
        chatSend("{\"type\":4,\"subType\":4,\"from\":\"" + peer + "\",\"msg\":\"" + s(R.string.LN_FRIEND_RECV_ACCEPT, peer) + "\"}");
        c.me.host.until(() -> DBHelper.getInstance().getFriendRelation(peer) == ArgoConstants.FriendRequestSubType.RES_ACCEPT.ordinal(), 5000);
        // The one who asked ends with RES_ACCEPT and the one who accepted with ACCEPT; the next
        // test checks the reverse.
        assertEquals("RES_ACCEPT", relation(me, peer));
        assertEquals("ACCEPT", relation(peer, me));
    }

    @Test
    public void theOtherUsersFriendRequestIsAcceptedInTheCall() throws Exception {
        c = new InCall("en");
        chatOnline();
        String me = c.me.account.callNumber, peer = peerName();
        // The peer's request is made on the back end, and the chat message then tells the app
        // about it.
        BackendClient.call("POST", "api/friend/add", "userCallNumber", peer, "targetCallNumber", me);
        chatSend("{\"type\":4,\"subType\":0,\"from\":\"" + peer + "\",\"msg\":\"" + s(R.string.LN_FRIEND_RECV_FRIEND, peer) + "\"}");
        assertTrue(dialogText().startsWith(s(R.string.LN_FRIEND_RECV_FRIEND, peer)));
        answer(android.R.id.button1);
        JsonObject accepted = chatReceived(0);
        assertEquals(4, accepted.get("type").getAsInt());
        assertEquals(4, accepted.get("subType").getAsInt());
        assertEquals("ACCEPT", relation(me, peer));
        assertEquals("RES_ACCEPT", relation(peer, me));
    }

    /** What the back end holds about a user (reports against it, screenshots, records). */
    static JsonObject log(String callNumber) {
        return BackendClient.call("GET", "admin/user/log", "userCallNumber", callNumber);
    }

    @Test
    public void aReportOfTheOtherUserReachesTheBackEndWithItsCaptureAndEndsTheCall() throws Exception {
        c = new InCall("en");
        // The report button may appear only after the call is under way, so the test waits for it.
        c.me.host.until(() -> c.page.findViewById(R.id.report_btn).getVisibility() == View.VISIBLE, 5000);
        c.click(R.id.report_btn);
        c.me.host.until(() -> c.me.host.dialog() != null && c.me.host.dialog().findViewById(R.id.report_reason_chat).isShown(), 5000);
        answer(R.id.report_reason_chat);
        // The report ends the call, which the peer sees as "pass".
        c.me.host.until(() -> c.peer.received.contains("pass"), 5000);
        c.me.host.until(() -> log(peerName()).getAsJsonArray("reports").size() > 0, 5000);
        JsonObject report = log(peerName()).getAsJsonArray("reports").get(0).getAsJsonObject();
        assertEquals(c.me.account.callNumber, report.get("reporter").getAsString());
        // The chat reason button is stored on the back end as VERBAL_ABUSE.
        assertEquals("VERBAL_ABUSE", report.get("reportCode").getAsString());
        // A positive picture value shows that a capture went up with the report.
        assertTrue(report.get("picture").getAsInt() > 0);
    }
}
