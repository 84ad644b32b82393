/*
 * XMPP chat client (Smack) to the chat server at OPENFIRE_URL:OPENFIRE_PORT, XMPP domain "localhost".
 * Every message is a chat stanza whose body is a JSON object: "type" (MessageType ordinal),
 * "subType" and the fields of that kind (see onMessage). The sender's call number travels in
 * "from", because JID local parts are case-folded.
 * Incoming chat and file rows are stored here before the listener hears of them.
 */
package com.zendaza.argo.Chat;

import android.content.Context;

import com.zendaza.argo.Activity.MainActivity;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Base.ArgoConstants.FriendRequestSubType;
import com.zendaza.argo.Base.ArgoConstants.MessageType;
import com.zendaza.argo.Model.ChatContent;
import com.zendaza.argo.Utils.CustomLog;
import com.zendaza.argo.Utils.DBHelper;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.StanzaBuilder;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A lazily created singleton that keeps the credentials, the listener and the live connection for
 * the life of the process; init must run before connectConnection, because the builder reads
 * userCallNumber and password only when a new connection is built.
 */
public class ChatXMPP {

    private static final String TAG = "ChatXMPP";
    /**
     * Serves both as the XMPP domain of the login and as the part after "@" in every JID that send
     * addresses.
     */
    private static final String DOMAIN = "localhost";

    private static ChatXMPP instance;

    public Context mContext;

    private ChatListener listener;
    private String userCallNumber;
    private String password;
    /**
     * Volatile because the worker thread replaces it while send and isConnected read it from other
     * threads; readers copy it to a local first so one check and use see the same object.
     */
    private volatile XMPPTCPConnection connection;
    // Connect and disconnect run one after another, off the caller's thread.
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        // A daemon thread does not hold the process open, and naming it TAG marks its log lines.
        Thread t = new Thread(r, TAG);
        t.setDaemon(true);
        return t;
    });

    public static synchronized ChatXMPP getInstance() {
        if (instance == null) instance = new ChatXMPP();
        return instance;
    }

    /** One listener (MainActivity's); adding again replaces it. */
    public void addChatListener(ChatListener l) {
        listener = l;
    }

    /**
     * Only stores the values. If a connection is already authenticated, connectConnection returns
     * early and new credentials are not used until that connection is gone.
     */
    public void init(String userCallNumber, String password) {
        this.userCallNumber = userCallNumber;
        this.password = password;
    }

    public boolean isConnected() {
        XMPPTCPConnection c = connection;
        return c != null && c.isAuthenticated();
    }

    public void connectConnection() {
        worker.execute(() -> {
            // An authenticated connection makes repeat calls do nothing; one that exists but never
            // logged in is torn down and rebuilt below.
            if (isConnected()) return;
            // A plain disconnect reports connectionClosed, not connectionClosedOnError, so closing
            // the old connection here does not ask for a reconnect.
            if (connection != null) connection.disconnect();
            try {
                // A non-numeric OPENFIRE_PORT makes parseInt throw, which lands in the catch below
                // and ends in a reconnect request like any other failure; security mode disabled
                // means plain TCP without TLS.
                XMPPTCPConnection c = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                        .setUsernameAndPassword(userCallNumber, password)
                        .setXmppDomain(DOMAIN)
                        .setHostAddressByNameOrIp(ArgoConstants.OPENFIRE_URL)
                        .setPort(Integer.parseInt(ArgoConstants.OPENFIRE_PORT))
                        .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled)
                        .build());
                // A sync listener runs messages one at a time in arrival order, so the database
                // rows saved in onMessage keep that order; the filter passes only messages, which
                // makes the cast hold.
                c.addSyncStanzaListener(stanza -> onMessage((Message) stanza), MessageTypeFilter.NORMAL_OR_CHAT);
                c.addConnectionListener(new ConnectionListener() {
                    @Override
                    public void connectionClosedOnError(Exception e) {
                        CustomLog.e(TAG, "connection lost : " + e);
                        // Only errors end up here; the worker itself never retries, and
                        // MainActivity schedules the next attempt.
                        requestReconnect();
                    }
                });
                // Stored before connecting, so a failed login leaves an unauthenticated connection
                // that the next connectConnection closes at the check above.
                connection = c;
                // Both steps block the worker thread, so a disconnect queued meanwhile waits until
                // they finish or fail.
                c.connect().login();
                CustomLog.i(TAG, "logged in : " + c.getUser());
            } catch (Exception e) {
                CustomLog.e(TAG, "connect failed : " + e);
                // Any failure, bad credentials included, leads to another attempt after the delay.
                requestReconnect();
            }
        });
    }

    /**
     * Runs on the same single worker, so it always follows a connect queued before it.
     */
    public void disconnectConnection() {
        worker.execute(() -> {
            if (connection != null) connection.disconnect();
            connection = null;
            // disconnectXmpp(true) asks for a fresh login afterwards.
            if (MainActivity.XMPP_RECONNECT_TRY) {
                // Cleared before asking, so one set flag gives one fresh login.
                MainActivity.XMPP_RECONNECT_TRY = false;
                requestReconnect();
            }
        });
    }

    private void requestReconnect() {
        MainActivity main = MainActivity.getThis();
        // With no live MainActivity no retry is scheduled, and the connection stays down until
        // someone calls connectConnection again.
        if (main != null) main.reconnectXmpp(MainActivity.XMPP_RECONNECT_DELAY);
    }

    // ---- sending

    public void sendMsg(String toCallNumber, String body, String myUserName) {
        // Plain chat lines always carry subType 0, with my display name in "name".
        JSONObject json = message(MessageType.MESSAGE_TYPE_CHAT, 0);
        put(json, "msg", body);
        put(json, "name", myUserName);
        send(toCallNumber, json);
    }

    public void sendFileMsg(String toCallNumber, int transFileSubType, String fileUUID, String desc, String downloadUrl) {
        JSONObject json = message(MessageType.MESSAGE_TYPE_FILE, transFileSubType);
        put(json, "fileUUID", fileUUID);
        put(json, "msg", desc);
        // downloadUrl may be null; org.json drops a key put with null, so the receiver finds no
        // "downloadUrl" and the download falls back to fileUUID.
        put(json, "downloadUrl", downloadUrl);
        send(toCallNumber, json);
    }

    public void sendFriendRelationMsg(String toCallNumber, String pushMsg, int friendRequestSubType) {
        JSONObject json = message(MessageType.MESSAGE_TYPE_ADD_FRIEND, friendRequestSubType);
        put(json, "msg", pushMsg);
        send(toCallNumber, json);
    }

    public void sendRequestPrivateChatMsg(String toCallNumber, String msg, int privateChatRequestSubType) {
        JSONObject json = message(MessageType.MESSAGE_TYPE_PRIVATE_CHAT, privateChatRequestSubType);
        put(json, "msg", msg);
        send(toCallNumber, json);
    }

    public void sendLikeItMsg(String toCallNumber) {
        send(toCallNumber, message(MessageType.MESSAGE_TYPE_LIKE_IT, ArgoConstants.LikeItSubType.ADDED.ordinal()));
    }

    public void sendDirectCallMsg(String toCallNumber, int directCallSubType, String roomId, String pushMsg, int free) {
        JSONObject json = message(MessageType.MESSAGE_TYPE_DIRECT, directCallSubType);
        put(json, "roomId", roomId);
        put(json, "msg", pushMsg);
        // The receiver reads "free" with getInt, so a direct-call message without it is rejected
        // whole on the other side.
        put(json, "free", free);
        // The receiver answers in the caller's language.
        put(json, "languageCode", ArgoConstants.MY_USER_INFO.getLanguageCode());
        send(toCallNumber, json);
    }

    private JSONObject message(MessageType type, int subType) {
        JSONObject json = new JSONObject();
        // The ordinal is the wire value, so both ends need the same order of MessageType
        // constants.
        put(json, "type", type.ordinal());
        put(json, "subType", subType);
        put(json, "from", userCallNumber);
        return json;
    }

    /**
     * Errors are logged and the key is left out, so the message still goes out without that field.
     */
    private static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            CustomLog.e(TAG, "put " + key + " : " + e);
        }
    }

    private void send(String toCallNumber, JSONObject json) {
        XMPPTCPConnection c = connection;
        // There is no queue: a message sent while disconnected is logged and lost, as is one whose
        // send throws below.
        if (c == null) {
            CustomLog.e(TAG, "not connected, dropped : " + json);
            return;
        }
        try {
            c.sendStanza(StanzaBuilder.buildMessage().to(toCallNumber + "@" + DOMAIN)
                    .ofType(Message.Type.chat).setBody(json.toString()).build());
        } catch (Exception e) {
            CustomLog.e(TAG, "send to " + toCallNumber + " failed : " + e);
        }
    }

    // ---- receiving (Smack's listener thread, one message at a time)

    private void onMessage(Message message) {
        ChatListener l = listener;
        if (message.getBody() == null || l == null) return;
        boolean isDelayed = message.hasExtension("delay", "urn:xmpp:delay");
        try {
            JSONObject json = new JSONObject(message.getBody());
            // A missing type throws and the message is dropped by the catch; subType falls back to
            // 0, and from and msg to the empty string.
            int type = json.getInt("type");
            int subType = json.optInt("subType");
            String from = json.optString("from");
            String msg = json.optString("msg");
            CustomLog.d(TAG, "recv " + (isDelayed ? "[DELAY] " : "") + json);

            if (type == MessageType.MESSAGE_TYPE_SYSTEM.ordinal()) {
                // System messages are handed on only and never stored.
                l.onSystemMessage(msg, subType);

            } else if (type == MessageType.MESSAGE_TYPE_CHAT.ordinal()) {
                // Text is stored as row type 10 before the listener is told, so a screen
                // refreshing on the callback already finds the row.
                saveRecvRow(from, 10, msg);
                l.onRecvMessage(from, msg, isDelayed);

            } else if (type == MessageType.MESSAGE_TYPE_ADD_FRIEND.ordinal()) {
                // My pending request was answered.
                int relation = DBHelper.getInstance().getFriendRelation(from);
                // ACCEPT moves a relation of REQ or RES_IGNORE to RES_ACCEPT, and IGNORE moves
                // only REQ to RES_IGNORE; any other pair leaves the stored relation as it was.
                if (subType == FriendRequestSubType.ACCEPT.ordinal()
                        && (relation == FriendRequestSubType.REQ.ordinal() || relation == FriendRequestSubType.RES_IGNORE.ordinal()))
                    DBHelper.getInstance().updateFriendRelation(from, FriendRequestSubType.RES_ACCEPT.ordinal());
                else if (subType == FriendRequestSubType.IGNORE.ordinal() && relation == FriendRequestSubType.REQ.ordinal())
                    DBHelper.getInstance().updateFriendRelation(from, FriendRequestSubType.RES_IGNORE.ordinal());
                // A request or acceptance reads as a chat line; an ignore comes with no text.
                if (!msg.isEmpty()) {
                    saveRecvRow(from, 10, msg);
                    l.onRecvMessage(from, msg, isDelayed);
                }

            } else if (type == MessageType.MESSAGE_TYPE_FILE.ordinal()) {
                String fileUUID = json.getString("fileUUID");
                // An image becomes "11" and any other file "14"; the same string is stored as the
                // row type and handed to the listener as mimeType.
                String mimeType = subType == ArgoConstants.TransFileSubType.TRANS_TYPE_IMAGE.ordinal() ? "11" : "14";
                saveRecvRow(from, Integer.parseInt(mimeType), fileUUID);
                HashMap<String, String> data = new HashMap<>();
                data.put("uuid", fileUUID);
                data.put("userCallNumber", from);
                data.put("mimeType", mimeType);
                data.put("isDelayed", String.valueOf(isDelayed));
                if (json.has("downloadUrl")) data.put("downloadUrl", json.getString("downloadUrl"));
                l.notifyFileRecv(data);

            } else if (type == MessageType.MESSAGE_TYPE_DIRECT.ordinal()) {
                // roomId is absent when a caller cancels before its room exists.
                l.onDirectCall(from, json.optString("roomId", null), subType, isDelayed, json.getInt("free"),
                        json.optString("languageCode"));

            } else if (type == MessageType.MESSAGE_TYPE_LIKE_IT.ordinal()) {
                // No row is stored and no sender is passed on.
                l.onRecvLikeIt();

            } else if (type == MessageType.MESSAGE_TYPE_PRIVATE_CHAT.ordinal()) {
                // The status is written to shared state before the listener runs, so the listener
                // can read the new value.
                ArgoConstants.PRIVATE_CHAT_STATUS = subType;
                l.onRecvPrivateChat(from, msg, isDelayed);
            }
        } catch (JSONException e) {
            // Only JSON errors are caught here; the bad message is logged and skipped, and the
            // connection stays up.
            CustomLog.e(TAG, "bad message from " + message.getFrom() + " : " + e);
        }
    }

    /** Received row in the chat archive and the last-chat list; team chats share one room. */
    private static void saveRecvRow(String from, int type, String msg) {
        // For a team sender the row goes under DEFAULT_TEAM_CALL_NUMBER, so every team account
        // shares one conversation.
        String room = ArgoConstants.isArgoTeam(from) ? ArgoConstants.DEFAULT_TEAM_CALL_NUMBER : from;
        ChatContent content = new ChatContent(true, type, msg);
        DBHelper db = DBHelper.getInstance();
        db.saveChatArchive(room, content);
        // The last-chat list has one row per room: the first message inserts it and later ones
        // overwrite it.
        if (db.isInserted("LastChatHistory", room) == DBHelper.NOT_FOUND) db.insertLastChat(room, content);
        else db.updateLastChat(room, content);
    }

    /**
     * Chat and file messages are stored before their callbacks run; system, direct-call, like and
     * private-chat messages are passed on without being stored.
     */
    public interface ChatListener {
        void onSystemMessage(String msg, int type);
        void onRecvMessage(String callNumber, String msg, boolean isDelayed);
        void onRecvPrivateChat(String callNumber, String msg, boolean isDelayed);
        void notifyFileRecv(HashMap<String, String> data);
        void onDirectCall(String friendNumber, String roomId, int type, boolean isDelayed, int free, String langCode);
        void onRecvLikeIt();
    }
}
