package com.zendaza.argo.Fragment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zendaza.argo.BackendClient;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Another user in a random (or, as DirectCallTest's CallPeer, a direct) call: a plain client of the signalling protocol that answers the call set-up as the
 * WebRTC stand-in's wire format has it (see stubs/sdk/org/webrtc/PeerConnection.java), then reads and writes
 * data-channel frames on the loopback link.
 */
public class RandomPeer extends WebSocketClient {
    public final BackendClient.Account account;
    /** The signalling messages' types, in order. */
    public final List<String> received = new CopyOnWriteArrayList<>();
    /** The data-channel messages the app sent, in order. */
    public final List<JsonObject> frames = new CopyOnWriteArrayList<>();
    volatile JsonObject matched;
    public volatile Socket link;

    public RandomPeer(String gender) throws Exception {
        this(BackendClient.newAccount(gender, 1995));
    }

    protected RandomPeer(BackendClient.Account account) throws Exception {
        super(new URI("ws://127.0.0.1:18084"));
        this.account = account;
        connectBlocking();
    }

    /** Waits for a user whose gender filterGender takes ("A" any, "M", "F"). */
    public RandomPeer match(String filterGender) {
        send("{\"type\":\"match\",\"userCallNumber\":\"" + account.callNumber + "\",\"filterGender\":\""
                + filterGender + "\",\"filterAge\":\"00\",\"filterRegion\":\"AA\"}");
        return this;
    }

    @Override
    public void onMessage(String text) {
        JsonObject m = JsonParser.parseString(text).getAsJsonObject();
        String type = m.get("type").getAsString();
        if (type.equals("matched") && m.get("initiator").getAsBoolean()) offer();
        else if (type.equals("offer")) answer(m);
        if (type.equals("matched")) matched = m;
        received.add(type);
    }

    /** Offers a link on a loopback port of mine, which the app dials. */
    protected void offer() {
        try {
            ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
            send(sdp("offer", server.getLocalPort() + " typ host tcptype passive"));
            new Thread(() -> {
                try (ServerSocket s = server) {
                    link = s.accept();
                } catch (Exception e) {
                    return;
                }
                read();
            }).start();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Answers the app's offer: dials its port. */
    protected void answer(JsonObject offer) {
        String[] c = offer.get("sdp").getAsString().split("a=candidate:")[1].split("\r\n")[0].split(" ");
        try {
            link = new Socket(c[4], Integer.parseInt(c[5]));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        send(sdp("answer", "9 typ host tcptype active"));
        new Thread(this::read).start();
    }

    private String sdp(String type, String candidateEnd) {
        return "{\"type\":\"" + type + "\",\"sdp\":\"v=0\\r\\nm=application 9 TCP webrtc-datachannel\\r\\n"
                + "a=candidate:1 1 tcp 1 127.0.0.1 " + candidateEnd + "\\r\\n\"}";
    }

    private void read() {
        try {
            DataInputStream in = new DataInputStream(link.getInputStream());
            while (true) {
                in.readBoolean();
                byte[] b = new byte[in.readInt()];
                in.readFully(b);
                frames.add(JsonParser.parseString(new String(b, StandardCharsets.UTF_8)).getAsJsonObject());
            }
        } catch (Exception e) {
            // the link ended
        }
    }

    /** Sends a data-channel message (one frame: text flag, length, payload). */
    public synchronized void data(JsonObject message) throws Exception {
        byte[] b = message.toString().getBytes(StandardCharsets.UTF_8);
        DataOutputStream out = new DataOutputStream(link.getOutputStream());
        out.writeBoolean(false);
        out.writeInt(b.length);
        out.write(b);
        out.flush();
    }

    public void chat(String text) throws Exception {
        JsonObject m = new JsonObject();
        m.addProperty("type", "chat");
        m.addProperty("message", text);
        m.addProperty("translated", "");
        data(m);
    }

    /** Leaves: the signalling connection and the link close. */
    void leave() throws Exception {
        closeBlocking();
        if (link != null) link.close();
    }

    @Override
    public void onOpen(ServerHandshake handshake) {
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
    }

    @Override
    public void onError(Exception e) {
    }
}
