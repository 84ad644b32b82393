// Replacement back end: its in-memory store (accounts, friends, likes, tokens, reports, files, videos, sync dates)
// and the rules shared by its servers. Callers hold the store's lock (synchronized (store)) around every use.
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Store {
    private static final DateTimeFormatter GMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);
    private static final SecureRandom RANDOM = new SecureRandom();
    static final long HOUR = 3600_000L, DAY = 24 * HOUR;

    static final class Account {
        String callNumber, email, password, registerType, userId, appType;
        String userName, birthYear, genderCode, countryCode, languageCode, timezone, modDateGMT;
        String userStatus = "USE", reportCode, phone;
        long pauseUntil;        // the account is paused until then (epoch ms)
        long reportsFrom;       // reports before this time no longer count towards a suspension
        boolean phoneCertified;
        int likeItCount, tokens, hearts;
        byte[] profileImg;
        JsonObject device;
        String payDirectCallTokenId, checkCycle, checkTime; // hosts only
        final List<JsonObject> tokenHistory = new ArrayList<>();
        final List<Video> videos = new ArrayList<>();
        final List<byte[]> screenShots = new ArrayList<>();
    }

    /** My side of a relation with another user. */
    static final class Friend {
        String request, status = "NORMAL", alarm = "true", modDateGMT = now();
    }

    static final class Video {
        int number;
        String regDate, file;
    }

    static final class Report {
        String reporter, target, code;
        long at;
        byte[] picture;
    }

    final JsonObject data;
    final Xmpp xmpp;
    final Map<String, Account> accounts = new LinkedHashMap<>();
    final Set<String> accessTokens = new HashSet<>();
    final Map<String, Map<String, Friend>> friends = new HashMap<>();       // owner -> other -> row
    final Map<String, Map<String, Integer>> likes = new HashMap<>();        // giver -> receiver -> count
    final Map<String, Set<String>> profileChanges = new HashMap<>();        // user -> changed users not yet seen
    final Map<String, String> syncDates = new HashMap<>();
    final List<Report> reports = new ArrayList<>();
    final List<JsonObject> records = new ArrayList<>(); // app logs, events, call results, app use, password resets
    final Map<String, JsonObject> appUse = new HashMap<>();
    final Map<String, byte[]> files = new HashMap<>();
    final Set<String> creditedPurchases = new HashSet<>();      // Play purchase tokens already credited
    private final String started = Long.toString(System.currentTimeMillis());
    private long seq;

    Store(JsonObject data, Xmpp xmpp) {
        this.data = data;
        this.xmpp = xmpp;
        for (JsonElement e : data.getAsJsonArray("hosts")) {
            JsonObject h = e.getAsJsonObject();
            Account a = new Account();
            a.callNumber = h.get("userCallNumber").getAsString();
            a.email = h.get("email").getAsString();
            a.password = h.get("password").getAsString();
            a.userName = h.get("userName").getAsString();
            a.birthYear = h.get("birthYear").getAsString();
            a.genderCode = h.get("genderCode").getAsString();
            a.countryCode = h.get("countryCode").getAsString();
            a.languageCode = h.get("languageCode").getAsString();
            a.timezone = h.get("timezone").getAsString();
            a.payDirectCallTokenId = h.get("payDirectCallTokenId").getAsString();
            a.checkCycle = h.get("checkCycle").getAsString();
            a.checkTime = h.get("checkTime").getAsString();
            for (JsonElement v : h.getAsJsonArray("videos")) {
                Video video = new Video();
                video.number = v.getAsJsonObject().get("videoNumber").getAsInt();
                video.regDate = v.getAsJsonObject().get("regDate").getAsString();
                video.file = v.getAsJsonObject().get("file").getAsString();
                a.videos.add(video);
            }
            add(a);
        }
    }

    static String now() {
        return gmt(System.currentTimeMillis());
    }

    static String gmt(long millis) {
        return GMT.format(Instant.ofEpochMilli(millis));
    }

    static long parseGmt(String text) {
        return Instant.from(GMT.parse(text)).toEpochMilli();
    }

    static String randomId(int length) {
        String chars = "abcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder();
        while (sb.length() < length) sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
        return sb.toString();
    }

    /** Stores a new account (no gems) and creates its chat account: password = e-mail up to its last '@'. */
    Account add(Account a) {
        if (a.callNumber == null) {
            // Lower-case letters and digits; not starting with y/z (team and host numbers).
            do a.callNumber = "abcdefghijklmnopqrstuvwx".charAt(RANDOM.nextInt(24)) + randomId(7);
            while (accounts.containsKey(a.callNumber));
        }
        if (a.userName == null || a.userName.isEmpty()) a.userName = a.callNumber;
        a.modDateGMT = now();
        accounts.put(a.callNumber, a);
        xmpp.register(a.callNumber, a.email.substring(0, a.email.lastIndexOf('@')));
        return a;
    }

    Account account(String callNumber) {
        return callNumber == null ? null : accounts.get(callNumber);
    }

    /** The account that holds this e-mail (one that has not left). */
    Account byEmail(String email) {
        for (Account a : accounts.values())
            if (!"LEAVE".equals(a.userStatus) && a.email.equalsIgnoreCase(email)) return a;
        return null;
    }

    boolean paused(Account a) {
        return a.pauseUntil > System.currentTimeMillis();
    }

    /** Suspended for good, or paused for now. */
    boolean stopped(Account a) {
        return "SUSPEND".equals(a.userStatus) || paused(a);
    }

    /** The user as the API returns it (UserInfo); the e-mail only where a caller needs its own. */
    JsonObject info(Account a, boolean withEmail) {
        JsonObject o = new JsonObject();
        o.addProperty("userCallNumber", a.callNumber);
        o.addProperty("userName", a.userName);
        o.addProperty("appType", a.appType);
        if (withEmail) o.addProperty("email", a.email);
        o.addProperty("birthYear", a.birthYear);
        o.addProperty("genderCode", a.genderCode);
        o.addProperty("countryCode", a.countryCode);
        o.addProperty("languageCode", a.languageCode);
        o.addProperty("timezone", a.timezone);
        o.addProperty("userStatus", a.userStatus);
        o.addProperty("accountPause", paused(a));
        if (paused(a)) o.addProperty("accountPauseStopDateGMT", gmt(a.pauseUntil));
        o.addProperty("reportCode", a.reportCode);
        o.addProperty("phoneCertified", a.phoneCertified);
        o.addProperty("likeItCount", Integer.toString(a.likeItCount));
        o.addProperty("modDateGMT", a.modDateGMT);
        return o;
    }

    Map<String, Friend> rows(String owner) {
        return friends.computeIfAbsent(owner, k -> new LinkedHashMap<>());
    }

    /** Sets my side of the relation with other (creating it), and marks my friend list changed. */
    Friend setRelation(String owner, String other, String request) {
        Friend f = rows(owner).computeIfAbsent(other, k -> new Friend());
        if (request != null) f.request = request;
        f.modDateGMT = now();
        bump("FRIEND", owner);
        return f;
    }

    /** The opaque sync date of a category: global ones change at start, per-user ones when bumped. */
    String syncDate(String category, String user) {
        return syncDates.getOrDefault(category + "/" + user, started);
    }

    void bump(String category, String user) {
        syncDates.put(category + "/" + user, System.currentTimeMillis() + "." + (++seq));
    }

    /** A user's data changed: it and everybody who lists it re-read it; a profile change also asks for its picture. */
    void infoChanged(Account a, boolean profile) {
        a.modDateGMT = now();
        bump("MY_INFO", a.callNumber);
        for (Map.Entry<String, Map<String, Friend>> e : friends.entrySet()) {
            if (!e.getValue().containsKey(a.callNumber)) continue;
            bump("FRIEND_INFO", e.getKey());
            if (profile) profileChanges.computeIfAbsent(e.getKey(), k -> new HashSet<>()).add(a.callNumber);
        }
    }

    /** Pauses the account for some days and tells the user (SUSPEND, msg shown as is). */
    void suspend(Account a, int days, String reportCode, String msg) {
        a.pauseUntil = System.currentTimeMillis() + days * DAY;
        a.reportsFrom = System.currentTimeMillis();
        a.reportCode = reportCode;
        infoChanged(a, false);
        xmpp.system(a.callNumber, Xmpp.SUSPEND, msg);
    }

    /** Price of a token use (P001..P006, hosts' call ids), or -1 when unknown. */
    int cost(String tokenId) {
        JsonElement c = data.getAsJsonObject("tokenCosts").get(tokenId);
        return c == null ? -1 : c.getAsInt();
    }

    /** A line of the account's token history: amount (+ credit, - spend), and a pass's expiry. */
    JsonObject history(Account a, String tokenId, int amount, Long expiry) {
        JsonObject h = new JsonObject();
        h.addProperty("tokenId", tokenId);
        h.addProperty("amount", amount);
        h.addProperty("dateGMT", now());
        if (expiry != null) h.addProperty("expiryDateGMT", gmt(expiry));
        a.tokenHistory.add(h);
        return h;
    }

    /** The last purchase of that token id, or null. */
    JsonObject lastHistory(Account a, String tokenId) {
        for (int i = a.tokenHistory.size() - 1; i >= 0; i--)
            if (a.tokenHistory.get(i).get("tokenId").getAsString().equals(tokenId)) return a.tokenHistory.get(i);
        return null;
    }

    void record(String kind, Map<String, String> params) {
        JsonObject r = new JsonObject();
        r.addProperty("kind", kind);
        r.addProperty("dateGMT", now());
        params.forEach(r::addProperty);
        records.add(r);
        System.out.println("record " + r);
    }
}
