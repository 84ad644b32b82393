// Replacement back end: the signalling server (WebSocket): direct rooms (create/join), the matching queue that pairs
// two waiting users by each other's filters (gender, age, region of the users in the store), the SDP/ICE relay, and
// leaving a room (leave: the call ended; pass: the user skipped the other, who searches again).
package backend;

import backend.Store.Account;
import backend.Store.Friend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.time.Year;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

final class SignalServer extends WebSocketServer {
    /** One connection: its user and the room it is in, or its filters while it waits for a match. */
    private static final class Peer {
        final WebSocket conn;
        String callNumber, gender, age, region;
        Room room;
        ScheduledFuture<?> timeout;

        Peer(WebSocket conn) {
            this.conn = conn;
        }
    }

    /** Up to two members; until the second comes, the first one's offer and candidates are held. */
    private static final class Room {
        final String id = Store.randomId(12);
        final List<Peer> members = new ArrayList<>();
        JsonObject offer;
        final JsonArray candidates = new JsonArray();
    }

    private final Store store;
    private final Map<String, Room> rooms = new HashMap<>();
    private final List<Peer> queue = new ArrayList<>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();

    SignalServer(Store store, int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        this.store = store;
        setReuseAddr(true);
    }

    @Override
    public void onStart() {
        System.out.println("signal listening on " + getPort());
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        conn.setAttachment(new Peer(conn));
    }

    @Override
    public synchronized void onClose(WebSocket conn, int code, String reason, boolean remote) {
        leave(conn.getAttachment(), "leave");
    }

    @Override
    public void onError(WebSocket conn, Exception e) {
        System.out.println("signal error: " + e);
    }

    @Override
    public synchronized void onMessage(WebSocket conn, String text) {
        Peer p = conn.getAttachment();
        JsonObject m;
        String type;
        try {
            m = JsonParser.parseString(text).getAsJsonObject();
            type = m.get("type").getAsString();
        } catch (RuntimeException e) {
            send(p, message("error", "msg", "bad message"));
            return;
        }
        System.out.println("signal " + p.callNumber + " " + type);
        switch (type) {
            case "create" -> {
                p.callNumber = string(m, "userCallNumber");
                Room r = enter(new Room(), p);
                rooms.put(r.id, r);
                send(p, message("created", "roomId", r.id, "offerId", p.callNumber, "answerId", string(m, "peer")));
            }
            case "join" -> {
                p.callNumber = string(m, "userCallNumber");
                Room r = rooms.get(string(m, "roomId"));
                if (r == null || r.members.size() != 1) {
                    send(p, message("invalid"));
                    return;
                }
                enter(r, p);
                JsonObject joined = message("joined", "roomId", r.id);
                if (r.offer != null) joined.add("offer", r.offer);
                if (!r.candidates.isEmpty()) joined.add("candidates", r.candidates);
                send(p, joined);
            }
            case "match" -> {
                p.callNumber = string(m, "userCallNumber");
                p.gender = string(m, "filterGender");
                p.age = string(m, "filterAge");
                p.region = string(m, "filterRegion");
                synchronized (store) {
                    if (store.account(p.callNumber) == null) {
                        send(p, message("error", "msg", "unknown user"));
                        return;
                    }
                }
                queue.add(p);
                if (!match(p)) {
                    long seconds = store.data.get("matchTimeoutSeconds").getAsLong();
                    p.timeout = timer.schedule(() -> timeout(p), seconds, TimeUnit.SECONDS);
                }
            }
            case "offer", "answer", "candidate", "remove-candidates" -> {
                Room r = p.room;
                if (r == null) return;
                Peer other = other(r, p);
                if (other != null) send(other, m);
                else if (type.equals("offer")) r.offer = m;
                else if (type.equals("candidate")) r.candidates.add(m);
            }
            case "leave", "pass" -> leave(p, type);
            default -> send(p, message("error", "msg", "unknown type " + type));
        }
    }

    private synchronized void timeout(Peer p) {
        if (queue.remove(p)) send(p, message("timeout"));
    }

    /** Pairs p with the first waiting user when each one's filters accept the other; the one who waited offers. */
    private boolean match(Peer p) {
        synchronized (store) {
            for (Peer w : queue) {
                if (w.callNumber.equals(p.callNumber) || !accepts(p, w) || !accepts(w, p) || cutOut(p, w) || cutOut(w, p)) continue;
                queue.remove(w);
                queue.remove(p);
                if (w.timeout != null) w.timeout.cancel(false);
                Room r = enter(enter(new Room(), w), p);
                rooms.put(r.id, r);
                send(w, matched(r, true, p));
                send(p, matched(r, false, w));
                return true;
            }
        }
        return false;
    }

    private JsonObject matched(Room r, boolean initiator, Peer other) {
        JsonObject m = message("matched", "roomId", r.id, "peer", other.callNumber);
        m.addProperty("initiator", initiator);
        m.add("user", store.info(store.account(other.callNumber), false));
        return m;
    }

    /** Does the seeker's filter take the other user (gender F also takes "U", what sign-up sends for women)? */
    private boolean accepts(Peer seeker, Peer other) {
        Account a = store.account(other.callNumber);
        boolean gender = switch (seeker.gender) {
            case "M" -> "M".equals(a.genderCode);
            case "F" -> "F".equals(a.genderCode) || "U".equals(a.genderCode);
            default -> true;
        };
        boolean age = true;
        if (!"00".equals(seeker.age)) {
            try {
                int years = Year.now().getValue() - Integer.parseInt(a.birthYear), from = Integer.parseInt(seeker.age);
                age = years >= from && (from >= 40 || years < from + 10);
            } catch (NumberFormatException e) {
                age = false;
            }
        }
        return gender && age && inRegion(seeker.region, a.countryCode);
    }

    private boolean inRegion(String regionId, String country) {
        if ("AA".equals(regionId)) return true;
        for (JsonElement e : store.data.getAsJsonArray("regions")) {
            JsonObject r = e.getAsJsonObject();
            if (!r.get("regionId").getAsString().equals(regionId)) continue;
            JsonArray countries = r.getAsJsonArray("countries");
            for (JsonElement c : countries) if (c.getAsString().equals(country)) return true;
            return countries.isEmpty();
        }
        return false;
    }

    private boolean cutOut(Peer a, Peer b) {
        Friend f = store.rows(a.callNumber).get(b.callNumber);
        return f != null && "CUTOUT".equals(f.status);
    }

    /** Leaves the queue or the room; the other member hears how (leave or pass) and the room is gone. */
    private void leave(Peer p, String how) {
        if (p == null) return;
        queue.remove(p);
        if (p.timeout != null) p.timeout.cancel(false);
        Room r = p.room;
        if (r == null) return;
        rooms.remove(r.id);
        for (Peer m : r.members) {
            m.room = null;
            if (m != p) send(m, message(how));
        }
    }

    private static Room enter(Room r, Peer p) {
        r.members.add(p);
        p.room = r;
        return r;
    }

    private static Peer other(Room r, Peer p) {
        for (Peer m : r.members) if (m != p) return m;
        return null;
    }

    private static String string(JsonObject m, String key) {
        JsonElement e = m.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static JsonObject message(String type, String... keysAndValues) {
        JsonObject m = new JsonObject();
        m.addProperty("type", type);
        for (int i = 0; i < keysAndValues.length; i += 2) m.addProperty(keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    private static void send(Peer p, JsonObject m) {
        if (p.conn.isOpen()) p.conn.send(Http.GSON.toJson(m));
    }
}
