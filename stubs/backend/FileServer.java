// Replacement back end: the chat file server (upload, download by fileUUID); the old server's port serves the same store.
package backend;

import backend.Http.Fail;
import backend.Http.Handler;
import backend.Http.Res;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

final class FileServer {
    static void start(Store store, int port) throws IOException {
        Map<String, Handler> routes = new HashMap<>();
        // The fileUUID is the file's own name (made unique), which the receiver saves and shows.
        routes.put("POST /file/upload", q -> {
            byte[] bytes = q.files.get("file");
            if (bytes == null) throw new Fail(400, "missing file");
            String name = q.fileNames.get("file").replaceAll(".*[/\\\\]", "").replaceAll("[?%&=+#]", "_");
            if (name.isEmpty() || name.startsWith(".")) name = "file" + name;
            int dot = name.lastIndexOf('.') > 0 ? name.lastIndexOf('.') : name.length();
            synchronized (store) {
                String unique = name;
                for (int i = 1; store.files.containsKey(unique); i++) unique = name.substring(0, dot) + "-" + i + name.substring(dot);
                store.files.put(unique, bytes);
                String url = "http://" + q.headers.getFirst("Host") + "/file/download?fileUUID=" + URLEncoder.encode(unique, StandardCharsets.UTF_8);
                return Http.json(Map.of("fileUUID", unique, "downloadUrl", url));
            }
        });
        routes.put("GET /file/download", q -> {
            synchronized (store) {
                byte[] bytes = store.files.get(q.need("fileUUID"));
                if (bytes == null) throw new Fail(404, "no such file");
                return new Res(200, bytes, "application/octet-stream");
            }
        });
        Http.serve("file:" + port, port, routes);
    }
}
