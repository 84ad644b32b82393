// Replacement back end: the recommended-video (VF) server: hosts' video lists, the videos' bytes, deletion.
package backend;

import backend.Http.Fail;
import backend.Http.Handler;
import backend.Http.Req;
import backend.Http.Res;
import backend.Store.Account;
import backend.Store.Video;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

final class VfServer {
    private final Store store;

    private VfServer(Store store) {
        this.store = store;
    }

    static void start(Store store, int port) throws IOException {
        VfServer vf = new VfServer(store);
        Map<String, Handler> routes = new HashMap<>();
        routes.put("GET /recommend/video/host/info", q -> {
            JsonArray list = new JsonArray();
            synchronized (store) {
                for (Video v : vf.host(q).videos) list.add(vf.video(v));
            }
            JsonObject o = new JsonObject();
            o.add("fileList", list);
            return Http.json(o);
        });
        // userCallNumber: host numbers joined by ","; one entry per video of each host still in use.
        routes.put("GET /recommend/video/infos", q -> {
            JsonArray out = new JsonArray();
            synchronized (store) {
                for (String number : q.need("userCallNumber").split(",")) {
                    Account h = store.account(number.trim());
                    if (h == null || h.payDirectCallTokenId == null || store.stopped(h) || !"USE".equals(h.userStatus)) continue;
                    JsonObject user = new JsonObject(), host = new JsonObject();
                    user.addProperty("userCallNumber", h.callNumber);
                    user.addProperty("userName", h.userName);
                    user.addProperty("countryCode", h.countryCode);
                    user.addProperty("languageCode", h.languageCode);
                    host.addProperty("payDirectCallTokenId", h.payDirectCallTokenId);
                    for (Video v : h.videos) {
                        JsonObject entry = new JsonObject();
                        entry.add("video", vf.video(v));
                        entry.add("user", user);
                        entry.add("host", host);
                        out.add(entry);
                    }
                }
            }
            return Http.json(out);
        });
        routes.put("GET /recommend/video/download", q -> {
            Video v = vf.find(q);
            try {
                return new Res(200, Files.readAllBytes(Path.of(v.file)), "video/mp4");
            } catch (IOException e) {
                throw new Fail(404, "video file missing");
            }
        });
        routes.put("POST /recommend/video/delete", q -> {
            Video v = vf.find(q);
            synchronized (store) {
                vf.host(q).videos.remove(v);
            }
            return Http.ok();
        });
        Http.serve("vf", port, routes);
    }

    private Account host(Req q) throws Fail {
        synchronized (store) {
            Account h = store.account(q.need("userCallNumber"));
            if (h == null || h.payDirectCallTokenId == null) throw new Fail(404, "not a host");
            return h;
        }
    }

    private Video find(Req q) throws Fail {
        int number = q.num("videoNumber");
        synchronized (store) {
            for (Video v : host(q).videos) if (v.number == number) return v;
        }
        throw new Fail(404, "no such video");
    }

    private JsonObject video(Video v) {
        JsonObject o = new JsonObject();
        o.addProperty("videoNumber", v.number);
        o.addProperty("regDate", v.regDate);
        return o;
    }
}
