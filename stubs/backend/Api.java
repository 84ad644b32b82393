// Replacement back end: the API server (OAuth token, /api/..., the signalling server's HTTP part, the store-version
// page, the identity-check page and the operator's /admin/... calls). Every answer comes from the Store.
package backend;

import backend.Http.Fail;
import backend.Http.Handler;
import backend.Http.Req;
import backend.Http.Res;
import backend.Store.Account;
import backend.Store.Friend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import static backend.Http.json;
import static backend.Http.ok;

final class Api {
    private static final String EMAIL = "^[_a-zA-Z0-9-.]+@[.a-zA-Z0-9-]+\\.[a-zA-Z]+$";
    private static final String[] GLOBAL_SYNC = {"SERVER", "COUNTRY_FILTER", "COUNTRY_FILTER_CHARGE", "TOKEN_INFO",
            "TOKEN_HEART_INFO", "PROHIBITED_WORDS", "RECOMMEND_VIDEO_SETTING", "ITEM_OVERLAY", "ITEM_STICKER",
            "ITEM_TIME_STICKER", "ITEM_EMOTICON"};
    private static final String[] USER_SYNC = {"FRIEND", "FRIEND_INFO", "BE_CUTOUT", "MY_INFO", "FRIEND_LIKE_IT"};

    private final Store store;
    private final JsonObject data;
    private final Map<String, Handler> routes = new HashMap<>();

    Api(Store store) {
        this.store = store;
        this.data = store.data;
        open("POST /oauth/token", q -> {
            // Any caller of the client_credentials grant gets a token, since no client id or
            // secret is read or checked. An OAuth 2.0 server must authenticate the client for this
            // grant.
            if (!"client_credentials".equals(q.get("grant_type"))) throw new Fail(400, "unsupported_grant_type");
            String token = Store.randomId(32);
            store.accessTokens.add(token);
            return json(Map.of("access_token", token, "token_type", "bearer"));
        });
        account();
        sync();
        tokens();
        friends();
        others();
        pages();
        admin();
    }

    void start(int port) throws IOException {
        Http.serve("api", port, routes);
    }

    /** A route without the OAuth token; runs under the store's lock. */
    private void open(String route, Handler h) {
        routes.put(route, q -> {
            synchronized (store) {
                return h.handle(q);
            }
        });
    }

    /** An /api/ route: needs "Authorization: Bearer <a token handed out by /oauth/token>". */
    private void api(String verb, String path, Handler h) {
        open(verb + " /api/" + path, q -> {
            String auth = q.headers.getFirst("Authorization");
            if (auth == null || !store.accessTokens.contains(auth.replaceFirst("^Bearer ", "")))
                throw new Fail(401, "invalid_token");
            return h.handle(q);
        });
    }

    /** The account named by that param: 404 when unknown or gone. */
    private Account user(Req q, String key) throws Fail {
        Account a = store.account(q.need(key));
        if (a == null || "LEAVE".equals(a.userStatus)) throw new Fail(404, "no such user");
        return a;
    }

    /** The other user of a two-party call: 404 gone, 403 stopped. */
    private Account target(Req q) throws Fail {
        Account t = user(q, "targetCallNumber");
        if (store.stopped(t)) throw new Fail(403, "user stopped");
        return t;
    }

    private static Res raw(byte[] bytes, String type) throws Fail {
        if (bytes == null) throw new Fail(404, "none");
        return new Res(200, bytes, type);
    }

    // ---- login and account

    private void account() {
        api("POST", "user/check", q -> {
            Account a = store.byEmail(q.need("email"));
            // A user who left is answered too (userStatus LEAVE): the app tells him so.
            if (a == null) for (Account x : store.accounts.values()) if (x.email.equalsIgnoreCase(q.need("email"))) a = x;
            if (a == null || a.password == null || !a.password.equals(q.need("password")))
                throw new Fail(404, "wrong e-mail or password");
            return json(store.info(a, true));
        });
        api("POST", "user/external/check", q -> {
            Account a = external(q.need("registerType"), q.need("userId"));
            if (a == null) throw new Fail(404, "not registered");
            return json(store.info(a, true));
        });
        api("POST", "user/regist", q -> {
            String email = q.need("email");
            if (!email.matches(EMAIL)) throw new Fail(400, "bad e-mail");
            if (store.byEmail(email) != null) throw new Fail(409, "e-mail exists");
            Account a = fill(new Account(), q);
            a.email = email;
            a.password = q.need("password");
            return json(store.info(store.add(a), true));
        });
        api("POST", "user/external/regist", q -> {
            String email = q.need("email"), type = q.need("registerType"), id = q.need("userId");
            if (!email.contains("@")) throw new Fail(400, "bad e-mail");
            if (external(type, id) != null || store.byEmail(email) != null) throw new Fail(409, "account exists");
            Account a = fill(new Account(), q);
            a.email = email;
            a.registerType = type;
            a.userId = id;
            a.userName = q.get("userName");
            a.device = device(q);
            return json(store.info(store.add(a), true));
        });
        api("POST", "user/forgot/password", q -> {
            if (store.byEmail(q.need("email")) == null) throw new Fail(404, "unknown e-mail");
            store.record("passwordReset", q.params);
            return ok();
        });
        api("POST", "user/profile/img/upload", q -> {
            Account a = user(q, "userCallNumber");
            a.profileImg = q.files.get("profileImage");
            if (a.profileImg == null) throw new Fail(400, "missing profileImage");
            store.infoChanged(a, true);
            return ok();
        });
        api("POST", "user/info/update", q -> {
            Account a = user(q, "userCallNumber");
            if (q.get("genderCode") != null) a.genderCode = q.get("genderCode");
            if (q.get("birthYear") != null) a.birthYear = q.get("birthYear");
            if (q.get("languageCode") != null) a.languageCode = q.get("languageCode");
            if (q.get("userName") != null) a.userName = q.get("userName");
            store.infoChanged(a, true);
            return ok();
        });
        api("POST", "user/delete", q -> {
            Account a = user(q, "userCallNumber");
            a.userStatus = "LEAVE";
            Map<String, Friend> mine = store.friends.remove(a.callNumber);
            if (mine != null) mine.forEach((other, f) -> {
                if ("CUTOUT".equals(f.status)) store.bump("BE_CUTOUT", other);
            });
            store.friends.forEach((owner, rows) -> {
                if (rows.remove(a.callNumber) != null) store.bump("FRIEND", owner);
            });
            store.xmpp.delete(a.callNumber);
            return ok();
        });
        api("POST", "certify/adult", q -> {
            Account a = user(q, "userCallNumber");
            a.phone = q.need("phone");
            a.phoneCertified = true;
            store.infoChanged(a, false);
            return ok();
        });
        // Users who left are answered too (the app tells them apart). The token does not say who asks, and
        // the app needs its own e-mail here (its chat password).
        api("GET", "user/info", q -> {
            Account a = store.account(q.need("userCallNumber"));
            if (a == null) throw new Fail(404, "no such user");
            return json(store.info(a, true));
        });
        api("GET", "user/profile/img", q -> raw(user(q, "userCallNumber").profileImg, "image/jpeg"));
        api("GET", "user/profile/changes", q -> {
            Set<String> changed = store.profileChanges.get(user(q, "userCallNumber").callNumber);
            return json(changed == null ? List.of() : new ArrayList<>(changed));
        });
        api("POST", "user/profile/changes/done", q -> {
            Set<String> changed = store.profileChanges.get(user(q, "userCallNumber").callNumber);
            if (changed != null) changed.remove(q.need("targetCallNumber"));
            return ok();
        });
        api("GET", "user/device", q -> {
            Account a = user(q, "userCallNumber");
            if (a.device == null) throw new Fail(404, "no device");
            return json(Map.of("deviceToken", a.device.get("deviceToken").getAsString()));
        });
        api("POST", "user/device/save", q -> {
            user(q, "userCallNumber").device = device(q);
            return ok();
        });
        api("POST", "app/use/history", q -> {
            Account a = user(q, "userCallNumber");
            String version = q.get("appVersion");
            String status = version != null && data.getAsJsonArray("forceUpdateVersions").contains(new JsonPrimitive(version)) ? "UPDATE" : "USE";
            if (q.num("useType") == 0) {
                JsonObject use = store.appUse.get(q.get("uuid"));
                if (use != null) use.addProperty("endDateGMT", Store.now());
                return json(Map.of("appUseStatus", status));
            }
            String uuid = UUID.randomUUID().toString();
            JsonObject use = new JsonObject();
            use.addProperty("userCallNumber", a.callNumber);
            use.addProperty("appVersion", version);
            use.addProperty("startDateGMT", Store.now());
            store.appUse.put(uuid, use);
            return json(Map.of("uuid", uuid, "appUseStatus", status));
        });
    }

    private Account external(String registerType, String userId) {
        for (Account a : store.accounts.values())
            if (!"LEAVE".equals(a.userStatus) && registerType.equals(a.registerType) && userId.equals(a.userId)) return a;
        return null;
    }

    private static Account fill(Account a, Req q) throws Fail {
        a.birthYear = q.need("birthYear");
        a.genderCode = q.need("genderCode");
        a.languageCode = q.need("languageCode");
        a.countryCode = q.need("countryCode").toUpperCase();
        a.timezone = q.get("timezone");
        a.appType = q.get("appType");
        return a;
    }

    private static JsonObject device(Req q) {
        JsonObject d = new JsonObject();
        for (String k : new String[]{"osType", "osVersion", "deviceModel", "deviceToken", "deviceImei", "appVersion"})
            d.addProperty(k, q.params.getOrDefault(k, ""));
        return d;
    }

    // ---- launch sync

    private void sync() {
        api("GET", "sync/date", q -> {
            String me = user(q, "userCallNumber").callNumber;
            JsonObject o = new JsonObject();
            for (String c : GLOBAL_SYNC) o.addProperty(c, store.syncDate(c, ""));
            for (String c : USER_SYNC) o.addProperty(c, store.syncDate(c, me));
            return json(o);
        });
        api("GET", "server/data", q -> json(data.get("servers")));
        api("GET", "region/filter", q -> {
            String locale = q.params.getOrDefault("localeCode", "en");
            JsonArray out = new JsonArray();
            for (JsonElement e : data.getAsJsonArray("regions")) {
                JsonObject r = e.getAsJsonObject(), names = r.getAsJsonObject("names");
                JsonElement name = names.has(locale) ? names.get(locale) : names.get(locale.split("-")[0]);
                JsonObject region = new JsonObject();
                region.addProperty("regionId", r.get("regionId").getAsString());
                region.add("regionName", name != null ? name : names.get("en"));
                JsonObject entry = new JsonObject();
                entry.add("region", region);
                entry.add("filterId", r.get("filterId"));
                out.add(entry);
            }
            return json(out);
        });
        api("GET", "region/filter/charge", q -> {
            JsonObject charge = data.getAsJsonObject("countryFilterCharge");
            String country = q.params.getOrDefault("countryCode", "");
            return json(Map.of("countryFilterCharge", (charge.has(country) ? charge.get(country) : charge.get("default")).getAsBoolean()));
        });
        api("GET", "prohibited", q -> json(Map.of("words", data.get("prohibitedWords").getAsString())));
        api("GET", "recommend/video/setting", q -> {
            JsonObject s = data.getAsJsonObject("recommendVideoSetting"), countries = s.getAsJsonObject("countrySettings");
            String country = q.params.getOrDefault("countryCode", "");
            JsonObject o = new JsonObject();
            o.add("use", s.get("use"));
            o.add("countrySetting", countries.has(country) ? countries.get(country) : countries.get("default"));
            o.add("basicSetting", s.get("basicSetting"));
            return json(o);
        });
    }

    // ---- tokens (gems), hearts and passes

    private void tokens() {
        api("GET", "token/remain", q -> {
            Account a = user(q, "userCallNumber");
            return json(Map.of("tokenBalances", a.tokens, "heartBalances", a.hearts));
        });
        api("GET", "token/info", q -> {
            JsonArray out = new JsonArray();
            data.getAsJsonObject("tokenCosts").entrySet().forEach(e -> {
                JsonObject t = new JsonObject();
                t.addProperty("tokenId", e.getKey());
                t.add("tokenUseValue", e.getValue());
                out.add(t);
            });
            return json(out);
        });
        api("GET", "token/heart/info", q -> {
            if (data.getAsJsonArray("gifts").isEmpty()) throw new Fail(404, "no gifts");
            return json(data.get("gifts"));
        });
        api("GET", "token/last/history", q -> {
            JsonObject last = store.lastHistory(user(q, "userCallNumber"), q.need("tokenId"));
            if (last == null || !last.has("expiryDateGMT")) throw new Fail(404, "never bought");
            return json(Map.of("expiryDateGMT", last.get("expiryDateGMT").getAsString()));
        });
        api("POST", "token/use", q -> {
            Account a = user(q, "userCallNumber");
            String code = q.need("whereUseCode");
            int cost = store.cost(code);
            if (cost < 0) throw new Fail(404, "unknown whereUseCode");
            JsonElement hours = data.getAsJsonObject("passHours").get(code);
            JsonObject result = new JsonObject();
            JsonObject last = hours == null ? null : store.lastHistory(a, code);
            if (last != null && Store.parseGmt(last.get("expiryDateGMT").getAsString()) > System.currentTimeMillis()) {
                result.addProperty("result", "PAYMENT_ALREADY");      // nothing spent
                result.add("expiryDateGMT", last.get("expiryDateGMT"));
            } else if (a.tokens < cost) {
                result.addProperty("result", "NOT_ENOUGH_TOKEN");
                result.addProperty("tokenBalances", a.tokens);
                throw new Fail(402, "not enough tokens", List.of(result));
            } else {
                a.tokens -= cost;
                JsonObject h = store.history(a, code, -cost, hours == null ? null : System.currentTimeMillis() + hours.getAsInt() * Store.HOUR);
                result.addProperty("result", "SUCCESS");
                if (h.has("expiryDateGMT")) result.add("expiryDateGMT", h.get("expiryDateGMT"));
            }
            result.addProperty("tokenBalances", a.tokens);
            return json(List.of(result));
        });
        api("POST", "token/gift", q -> {
            Account a = user(q, "userCallNumber"), to = user(q, "targetCallNumber");
            String code = q.need("whereUseCode");
            JsonObject gift = null;
            for (JsonElement e : data.getAsJsonArray("gifts"))
                if (e.getAsJsonObject().get("tokenId").getAsString().equals(code)) gift = e.getAsJsonObject();
            if (gift == null) throw new Fail(404, "unknown gift");
            int cost = gift.get("tokenUseValue").getAsInt();
            boolean paid = a.tokens >= cost;
            if (paid) {
                a.tokens -= cost;
                to.hearts += gift.get("heartUseValue").getAsInt();
                store.history(a, code, -cost, null);
            }
            JsonObject o = new JsonObject();
            o.addProperty("whereUseCode", code);
            o.addProperty("tokenUseValue", cost);
            o.addProperty("tokenBalances", a.tokens);
            o.addProperty("result", paid ? "SUCCESS" : "NOT_ENOUGH_TOKEN");
            o.addProperty("useDateGMT", Store.now());
            if (!paid) throw new Fail(402, "not enough tokens", o);
            return json(o);
        });
        api("POST", "token/purchase", q -> {
            Account a = user(q, "userCallNumber");
            String code = q.need("whereUseCode"), purchase = q.need("purchaseToken");
            JsonElement amount = data.getAsJsonObject("products").get(code);
            if (amount == null) throw new Fail(400, "unknown whereUseCode");
            if (!store.creditedPurchases.add(purchase)) throw new Fail(409, "already credited");
            a.tokens += amount.getAsInt();
            store.history(a, code, amount.getAsInt(), null);
            return json(Map.of("tokenBalances", a.tokens));
        });
    }

    // ---- friends, likes, reports

    private void friends() {
        api("GET", "friend/list", q -> {
            String me = user(q, "userCallNumber").callNumber;
            boolean withUser = "true".equals(q.get("inUserInfo"));
            JsonArray out = new JsonArray();
            store.rows(me).forEach((other, f) -> {
                JsonObject o = new JsonObject();
                o.addProperty("friendUserCallNumber", other);
                o.addProperty("friendRequestStatusCode", f.request);
                o.addProperty("friendStatusCode", f.status);
                o.addProperty("alarm", f.alarm);
                o.addProperty("modDateGMT", f.modDateGMT);
                if (withUser) o.add("friendUser", store.info(store.account(other), false));
                out.add(o);
            });
            return json(out);
        });
        api("GET", "friend/info", q -> {
            JsonArray out = new JsonArray();
            store.rows(user(q, "userCallNumber").callNumber).keySet().forEach(other -> out.add(store.info(store.account(other), false)));
            return json(out);
        });
        api("GET", "friend/becutout", q -> {
            String me = user(q, "userCallNumber").callNumber;
            JsonArray out = new JsonArray();
            store.friends.forEach((owner, rows) -> {
                Friend f = rows.get(me);
                if (f != null && "CUTOUT".equals(f.status)) {
                    JsonObject o = new JsonObject();
                    o.addProperty("userCallNumber", owner);
                    out.add(o);
                }
            });
            return json(out);
        });
        api("GET", "friend/likeit/list", q -> {
            JsonArray out = new JsonArray();
            store.likes.getOrDefault(user(q, "userCallNumber").callNumber, Map.of()).forEach((other, n) -> {
                JsonObject o = new JsonObject();
                o.addProperty("userCallNumber", other);
                o.addProperty("likeItCount", n);
                out.add(o);
            });
            return json(out);
        });
        // A request, or the answer to theirs; FORCE_ACCEPT (a direct call with a non-friend) makes friends at once.
        api("POST", "friend/add", q -> {
            String me = user(q, "userCallNumber").callNumber, other = target(q).callNumber;
            Friend mine = store.rows(me).get(other), theirs = store.rows(other).get(me);
            String m = mine == null ? null : mine.request;
            if ("FORCE_ACCEPT".equals(q.get("regType")) || "RECV".equals(m) || "IGNORE".equals(m)) {
                accepted(store.setRelation(me, other, "ACCEPT"));
                if (theirs == null || !"ACCEPT".equals(theirs.request)) store.setRelation(other, me, "RES_ACCEPT");
            } else if (!"ACCEPT".equals(m) && !"RES_ACCEPT".equals(m)) {
                store.setRelation(me, other, "REQ");
                // A new request is in no list of the receiver (status NONE) until he accepts, as in the app.
                Friend t = store.setRelation(other, me, "RECV");
                if (theirs == null) t.status = "NONE";
            }
            return ok();
        });
        api("POST", "friend/add/response", q -> {
            String me = user(q, "userCallNumber").callNumber, other = target(q).callNumber;
            String code = q.need("friendRequestStatusCode");
            if (!code.equals("ACCEPT") && !code.equals("IGNORE")) throw new Fail(400, "bad friendRequestStatusCode");
            Friend f = store.setRelation(me, other, code);
            if (code.equals("ACCEPT")) accepted(f);
            store.setRelation(other, me, "RES_" + code);
            return ok();
        });
        api("POST", "friend/status/change", q -> {
            String me = user(q, "userCallNumber").callNumber, other = user(q, "targetCallNumber").callNumber;
            String code = q.need("friendStatusCode");
            if (!Set.of("NORMAL", "HIDE", "CUTOUT", "NONE").contains(code)) throw new Fail(400, "bad friendStatusCode");
            Friend f = store.rows(me).get(other);
            boolean wasCut = f != null && "CUTOUT".equals(f.status);
            // A stranger (no relation yet) is kept as an ignored request.
            f = store.setRelation(me, other, f == null ? "IGNORE" : null);
            f.status = code;
            if (wasCut != code.equals("CUTOUT")) store.bump("BE_CUTOUT", other);
            return ok();
        });
        api("POST", "friend/alarm/change", q -> {
            String me = user(q, "userCallNumber").callNumber, other = q.need("targetCallNumber");
            if (!store.rows(me).containsKey(other)) throw new Fail(404, "not a friend");
            store.setRelation(me, other, null).alarm = Boolean.toString("true".equals(q.need("alarm")));
            return ok();
        });
        // The app sends the like over XMPP itself; here the counts change.
        api("POST", "user/likeit", q -> {
            String me = user(q, "userCallNumber").callNumber;
            Account to = user(q, "targetCallNumber");
            store.likes.computeIfAbsent(me, k -> new HashMap<>()).merge(to.callNumber, 1, Integer::sum);
            to.likeItCount++;
            store.bump("FRIEND_LIKE_IT", me);
            store.infoChanged(to, false);
            return ok();
        });
        // Enough different reporters since the last sanction pause the reported account.
        api("POST", "user/report", q -> {
            Store.Report r = new Store.Report();
            r.reporter = user(q, "userCallNumber").callNumber;
            Account to = user(q, "targetCallNumber");
            r.target = to.callNumber;
            r.code = q.need("reportCode");
            r.picture = q.files.get("picture");
            r.at = System.currentTimeMillis();
            store.reports.add(r);
            Set<String> reporters = new HashSet<>();
            for (Store.Report p : store.reports)
                if (p.target.equals(to.callNumber) && p.at >= to.reportsFrom) reporters.add(p.reporter);
            JsonObject rule = data.getAsJsonObject("reportSuspend");
            if (reporters.size() >= rule.get("reporters").getAsInt())
                store.suspend(to, rule.get("days").getAsInt(), r.code, rule.get("message").getAsString());
            return ok();
        });
    }

    /** An accepted request joins my friends. */
    private static void accepted(Friend f) {
        if ("NONE".equals(f.status)) f.status = "NORMAL";
    }

    // ---- hosts, logs, translation, notices, items

    private void others() {
        api("GET", "host/info", q -> {
            Account h = user(q, "userCallNumber");
            if (h.payDirectCallTokenId == null) throw new Fail(404, "not a host");
            return json(Map.of("userCallNumber", h.callNumber, "payDirectCallTokenId", h.payDirectCallTokenId));
        });
        api("GET", "host/option", q -> {
            Account h = user(q, "userCallNumber");
            if (h.checkCycle == null) throw new Fail(404, "not a host");
            return json(Map.of("checkCycle", h.checkCycle, "checkTime", h.checkTime));
        });
        api("POST", "host/screenshot/upload", q -> {
            byte[] shot = q.files.get("screenShot");
            if (shot == null) throw new Fail(400, "missing screenShot");
            user(q, "userCallNumber").screenShots.add(shot);
            return ok();
        });
        for (String path : new String[]{"app/log", "app/event", "host/directcall/result", "host/matching/result"}) {
            api("POST", path, q -> {
                user(q, "userCallNumber");
                store.record(path, q.params);
                return ok();
            });
        }
        // A translation service cannot be had: a plain stand-in in Google's v2 shape, the text unchanged.
        api("POST", "translate", q -> json(Map.of("data", Map.of("translations", List.of(Map.of("translatedText", q.need("q")))))));
        api("GET", "notice/check", q -> json(Map.of("isExist", notice(q) != null)));
        api("GET", "notice", q -> {
            String html = notice(q);
            if (html == null) throw new Fail(404, "no notice");
            return Http.text(html, "text/html");
        });
        api("GET", "item/active/list", q -> {
            JsonElement items = data.getAsJsonObject("items").get(q.need("itemGroupCode"));
            return json(items == null ? new JsonArray() : items);
        });
        api("GET", "item/file/original", q -> {
            String type = q.need("itemType"), id = q.need("itemId");
            JsonArray items = data.getAsJsonObject("items").getAsJsonArray(type);
            boolean listed = false;
            for (JsonElement e : items == null ? new JsonArray() : items)
                listed |= e.getAsJsonObject().get("itemId").getAsString().equals(id);
            Path file = Path.of(data.get("itemDir").getAsString(), id + ".webp");
            if (!listed || !Files.isRegularFile(file)) throw new Fail(404, "no such item");
            try {
                Res res = raw(Files.readAllBytes(file), "image/webp");
                res.disposition = "attachment; filename=\"" + id + ".webp\"";
                return res;
            } catch (IOException e) {
                throw new Fail(500, e.toString());
            }
        });
    }

    /** The newest notice for that kind (popup or not), or null. */
    private String notice(Req q) {
        String html = null;
        for (JsonElement e : data.getAsJsonArray("notices"))
            if (e.getAsJsonObject().get("popup").getAsString().equals(q.params.getOrDefault("popup", "true")))
                html = e.getAsJsonObject().get("html").getAsString();
        return html;
    }

    // ---- pages and the signalling server's HTTP part (no token)

    private void pages() {
        open("GET /signal/recommend/video", q -> {
            List<String> hosts = new ArrayList<>();
            for (Account a : store.accounts.values())
                if (!a.videos.isEmpty() && "USE".equals(a.userStatus)) hosts.add(a.callNumber);
            return json(Map.of("msg", Map.of("hostid", String.join(",", hosts)), "errorCode", 0));
        });
        open("GET /store/version", q -> {
            JsonObject s = data.getAsJsonObject("store");
            if (!s.get("packageName").getAsString().equals(q.get("id"))) throw new Fail(404, "no such app");
            return Http.text(s.get("version").getAsString() + "\n", "text/plain");
        });
        // The identity check page: hands "command=kmcAuth&data=f0/../f6" (f3 phone, f5 yyyyMMdd, f6 0 male/1 female) to the app.
        open("GET /kmc/auth", q -> Http.text("""
                <!DOCTYPE html><html><head><meta name="viewport" content="width=device-width"><title>Identity check</title></head>
                <body><h3>Identity check</h3><form onsubmit="send(); return false;">
                <p>Name <input id="n"></p><p>Phone <input id="p" type="tel"></p><p>Birth date (yyyyMMdd) <input id="b"></p>
                <p>Gender <select id="g"><option value="0">Male</option><option value="1">Female</option></select></p>
                <button>Confirm</button></form>
                <script>function send() {
                  var d = ["Y", n.value, "", p.value, "0", b.value, g.value].join("/");
                  (window.android || window.AJInterface).postMessage("command=kmcAuth&data=" + d);
                }</script></body></html>
                """, "text/html"));
    }

    // ---- the operator's calls: sanctions, status and gems (each told to the user over XMPP), forced updates

    private void admin() {
        open("POST /admin/user/suspend", q -> {
            Account a = user(q, "userCallNumber");
            store.suspend(a, q.num("days"), q.get("reportCode"),
                    q.params.getOrDefault("msg", data.getAsJsonObject("reportSuspend").get("message").getAsString()));
            return json(store.info(a, false));
        });
        open("POST /admin/user/status", q -> {
            Account a = store.account(q.need("userCallNumber"));
            String status = q.need("userStatus");
            if (a == null) throw new Fail(404, "no such user");
            if (!Set.of("USE", "SUSPEND", "LEAVE").contains(status)) throw new Fail(400, "bad userStatus");
            a.userStatus = status;
            store.infoChanged(a, false);
            store.xmpp.system(a.callNumber, Xmpp.ACCOUNT_REFRESH, "");
            return json(store.info(a, false));
        });
        // The app versions whose use reports are answered UPDATE (comma list; empty = none).
        open("POST /admin/app/force-update", q -> {
            JsonArray versions = new JsonArray();
            for (String v : q.params.getOrDefault("versions", "").split(","))
                if (!v.isEmpty()) versions.add(v);
            data.add("forceUpdateVersions", versions);
            return json(versions);
        });
        // A new host account: call number "Z...", the first host's call price, its screenshot-check options, and
        // (optional "videos") that many videos, the first host's placeholder clips in turn.
        open("POST /admin/host/create", q -> {
            Account a = fill(new Account(), q);
            do a.callNumber = "Z" + Store.randomId(7);
            while (store.accounts.containsKey(a.callNumber));
            a.email = q.need("email");
            a.password = q.need("password");
            a.payDirectCallTokenId = data.getAsJsonArray("hosts").get(0).getAsJsonObject().get("payDirectCallTokenId").getAsString();
            a.checkCycle = q.need("checkCycle");
            a.checkTime = q.need("checkTime");
            JsonArray clips = data.getAsJsonArray("hosts").get(0).getAsJsonObject().getAsJsonArray("videos");
            for (int i = 0; i < Integer.parseInt(q.params.getOrDefault("videos", "0")); i++) {
                Store.Video v = new Store.Video();
                v.number = i + 1;
                v.regDate = Store.now();
                v.file = clips.get(i % clips.size()).getAsJsonObject().get("file").getAsString();
                a.videos.add(v);
            }
            return json(store.info(store.add(a), true));
        });
        // What the back end holds about a user: the reports against it (with the size of each picture, 0 for
        // none), its screenshots' sizes (hosts) and the records it sent (logs, events, call results).
        open("GET /admin/user/log", q -> {
            Account a = user(q, "userCallNumber");
            JsonObject o = new JsonObject();
            JsonArray reports = new JsonArray(), shots = new JsonArray(), records = new JsonArray();
            for (Store.Report r : store.reports) {
                if (!r.target.equals(a.callNumber)) continue;
                JsonObject report = new JsonObject();
                report.addProperty("reporter", r.reporter);
                report.addProperty("reportCode", r.code);
                report.addProperty("picture", r.picture == null ? 0 : r.picture.length);
                reports.add(report);
            }
            for (byte[] shot : a.screenShots) shots.add(shot.length);
            for (JsonObject r : store.records)
                if (r.has("userCallNumber") && r.get("userCallNumber").getAsString().equals(a.callNumber)) records.add(r);
            o.add("reports", reports);
            o.add("screenShots", shots);
            o.add("records", records);
            return json(o);
        });
        open("POST /admin/token/grant", q -> {
            Account a = user(q, "userCallNumber");
            a.tokens += q.num("tokens");
            store.history(a, "GRANT", q.num("tokens"), null);
            store.xmpp.system(a.callNumber, Xmpp.TOKEN_REFRESH, "");
            return json(Map.of("tokenBalances", a.tokens, "heartBalances", a.hearts));
        });
    }
}
