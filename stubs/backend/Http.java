// Replacement back end: HTTP plumbing shared by its servers (routing, query/form/multipart params, answers).
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

final class Http {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** A request: its params (query first, then the form or multipart text parts) and its file parts. */
    static final class Req {
        final String method, path;
        final Headers headers;
        final Map<String, String> params = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();
        final Map<String, String> fileNames = new HashMap<>();

        Req(HttpExchange ex) throws IOException {
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getPath();
            headers = ex.getRequestHeaders();
            form(ex.getRequestURI().getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = headers.getFirst("Content-Type");
            if (type == null) return;
            if (type.startsWith("application/x-www-form-urlencoded")) form(new String(body, StandardCharsets.UTF_8));
            else if (type.startsWith("multipart/form-data")) multipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
        }

        String get(String key) {
            return params.get(key);
        }

        String need(String key) throws Fail {
            String v = params.get(key);
            if (v == null || v.isEmpty()) throw new Fail(400, "missing " + key);
            return v;
        }

        int num(String key) throws Fail {
            try {
                return Integer.parseInt(need(key).trim());
            } catch (NumberFormatException e) {
                throw new Fail(400, "not a number: " + key);
            }
        }

        private void form(String text) {
            if (text == null || text.isEmpty()) return;
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                params.putIfAbsent(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }

        private void multipart(byte[] body, String boundary) {
            byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int at = indexOf(body, delim, 0);
            while (at >= 0) {
                int start = at + delim.length + 2; // past the delimiter and its CRLF
                int next = indexOf(body, delim, start);
                if (next < 0) break;
                int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
                byte[] content = java.util.Arrays.copyOfRange(body, headEnd + 4, next - 2);
                String name = attr(head, "name"), fileName = attr(head, "filename");
                if (fileName != null) {
                    files.putIfAbsent(name, content);
                    fileNames.putIfAbsent(name, fileName);
                } else if (name != null) {
                    params.putIfAbsent(name, new String(content, StandardCharsets.UTF_8));
                }
                at = next;
            }
        }

        private static String attr(String head, String key) {
            int i = head.indexOf(" " + key + "=\"");
            if (i < 0) i = head.indexOf(";" + key + "=\"");
            if (i < 0) return null;
            int from = i + key.length() + 3;
            return head.substring(from, head.indexOf('"', from));
        }

        private static int indexOf(byte[] data, byte[] part, int from) {
            outer:
            for (int i = from; i <= data.length - part.length; i++) {
                for (int j = 0; j < part.length; j++) if (data[i + j] != part[j]) continue outer;
                return i;
            }
            return -1;
        }
    }

    /** An answer: status, body, content type, and an optional Content-Disposition. */
    static final class Res {
        final int status;
        final byte[] body;
        final String type;
        String disposition;

        Res(int status, byte[] body, String type) {
            this.status = status;
            this.body = body;
            this.type = type;
        }
    }

    /** A refusal with its status; the body is {"error": reason}, or the given JSON. */
    static final class Fail extends Exception {
        final int status;
        final Object body;

        Fail(int status, String reason) {
            this(status, reason, Map.of("error", reason));
        }

        Fail(int status, String reason, Object body) {
            super(reason);
            this.status = status;
            this.body = body;
        }
    }

    interface Handler {
        Res handle(Req q) throws Fail;
    }

    static Res json(Object body) {
        return json(200, body);
    }

    static Res json(int status, Object body) {
        return new Res(status, GSON.toJson(body).getBytes(StandardCharsets.UTF_8), "application/json; charset=UTF-8");
    }

    static Res ok() {
        return json(Map.of());
    }

    static Res text(String text, String type) {
        return new Res(200, text.getBytes(StandardCharsets.UTF_8), type + "; charset=UTF-8");
    }

    /** Serves the routes ("VERB /path") on 127.0.0.1:port; anything else is 404. */
    static HttpServer serve(String name, int port, Map<String, Handler> routes) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", ex -> {
            Res res;
            String line = ex.getRequestMethod() + " " + ex.getRequestURI().getPath();
            try {
                Handler h = routes.get(line);
                res = h == null ? json(404, Map.of("error", "no such path")) : h.handle(new Req(ex));
            } catch (Fail f) {
                res = json(f.status, f.body);
            } catch (Exception e) {
                e.printStackTrace();
                res = json(500, Map.of("error", String.valueOf(e)));
            }
            System.out.println(name + " " + line + " -> " + res.status);
            ex.getResponseHeaders().set("Content-Type", res.type);
            if (res.disposition != null) exactHeader(ex.getResponseHeaders(), "Content-Disposition", res.disposition);
            ex.sendResponseHeaders(res.status, res.body.length == 0 ? -1 : res.body.length);
            ex.getResponseBody().write(res.body);
            ex.close();
        });
        server.start();
        return server;
    }

    // Headers would write "Content-disposition"; the app matches the name case-sensitively, so the
    // name goes into the map as it is (needs --add-opens jdk.httpserver/com.sun.net.httpserver).
    @SuppressWarnings("unchecked")
    private static void exactHeader(Headers headers, String name, String value) {
        try {
            Field map = Headers.class.getDeclaredField("map");
            map.setAccessible(true);
            ((Map<String, List<String>>) map.get(headers)).put(name, List.of(value));
        } catch (ReflectiveOperationException | RuntimeException e) {
            headers.set(name, value);
        }
    }
}
