package com.zendaza.argo.Activity;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zendaza.argo.BackendClient;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.StanzaBuilder;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The other user, played by a plain client: its account on the back end and its chat connection. */
class Peer implements AutoCloseable {
    final BackendClient.Account account;
    final String number;
    final List<JsonObject> received = new CopyOnWriteArrayList<>();
    private final XMPPTCPConnection chat;

    Peer(String gender, int birthYear) throws Exception {
        this(BackendClient.newAccount(gender, birthYear));
    }

    Peer(BackendClient.Account account) throws Exception {
        this.account = account;
        number = account.callNumber;
        chat = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setUsernameAndPassword(number, account.email.substring(0, account.email.lastIndexOf('@')))
                .setXmppDomain("localhost").setHost("127.0.0.1").setPort(5222)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled).build());
        chat.addSyncStanzaListener(s -> received.add(JsonParser.parseString(((Message) s).getBody()).getAsJsonObject()),
                MessageTypeFilter.NORMAL_OR_CHAT);
        chat.connect().login();
    }

    /** An API call acting for this user. */
    JsonObject api(String verb, String path, String... params) {
        String[] all = java.util.Arrays.copyOf(params, params.length + 2);
        all[params.length] = "userCallNumber";
        all[params.length + 1] = number;
        return BackendClient.call(verb, "api/" + path, all);
    }

    /** A chat message as the app sends it (ChatXMPP's JSON body). */
    void send(String to, int type, int subType, String msg) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("type", type);
        body.addProperty("subType", subType);
        body.addProperty("msg", msg);
        send(to, body);
    }

    /** A chat message of that JSON body (its "from" set to this user). */
    void send(String to, JsonObject body) throws Exception {
        body.addProperty("from", number);
        chat.sendStanza(StanzaBuilder.buildMessage().to(to.toLowerCase() + "@localhost").ofType(Message.Type.chat)
                .setBody(body.toString()).build());
    }

    /** The last message of that type received, or null. */
    JsonObject last(int type) {
        for (int i = received.size() - 1; i >= 0; i--)
            if (received.get(i).get("type").getAsInt() == type) return received.get(i);
        return null;
    }

    /** The owner's row for that user in the back end's friend list, or null. */
    static JsonObject row(String owner, String other) {
        for (JsonElement e : JsonParser.parseString(new String(BackendClient.request("GET", "api/friend/list", "userCallNumber", owner))).getAsJsonArray())
            if (e.getAsJsonObject().get("friendUserCallNumber").getAsString().equals(other)) return e.getAsJsonObject();
        return null;
    }

    @Override
    public void close() {
        chat.disconnect();
    }
}
