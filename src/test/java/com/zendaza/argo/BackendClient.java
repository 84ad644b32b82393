/*
 * Sends requests to the local back end at BASE, so a test can act as a second user or as the
 * operator. call and request go through send, which builds a form, adds a bearer token for api/
 * paths and returns null on a 401. request then clears the cached token and tries once more.
 * token() fetches a client-credentials token from oauth/token when none is cached and keeps it in
 * a static field shared by every call. upload sends a one-part multipart post and applies the same
 * single retry after a 401.
 */
package com.zendaza.argo;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** A plain HTTP client of the back end (stubs/backend), playing a second user or the operator in tests. */
public class BackendClient {
    /**
     * BASE ends with a slash, so every path is appended to it without a leading one.
     */
    public static final String BASE = "http://127.0.0.1:18080/";
    /**
     * Null means the next token() call fetches a fresh token; it is reset to null after a 401.
     */
    private static String token;

    /**
     * The sign-up details of a user; callNumber comes from the back end's answer and the rest from
     * the caller.
     */
    public static class Account {
        public String email, password, callNumber, gender;
        public int birthYear;
    }

    /** Signs up a fresh e-mail account, as the app's sign-up form would. */
    public static Account newAccount(String gender, int birthYear) {
        Account a = new Account();
        // Eight hex characters of a random UUID keep addresses from repeating across runs.
        a.email = "u" + UUID.randomUUID().toString().substring(0, 8) + "@test.example";
        a.password = "pw12345";
        a.gender = gender;
        a.birthYear = birthYear;
        // The parameters alternate between name and value, so numbers such as the birth year are
        // passed as strings.
        JsonObject user = call("POST", "api/user/regist", "email", a.email, "password", a.password, "birthYear", "" + birthYear,
                "genderCode", gender, "languageCode", "en", "countryCode", "US", "timezone", "UTC", "appType", "Yaja", "imei", "test");
        // The sign-up answer must carry userCallNumber; the tests identify the account by it
        // everywhere else.
        a.callNumber = user.get("userCallNumber").getAsString();
        return a;
    }

    /** The operator grants gems (a new account has none); the back end tells the app with TOKEN_REFRESH. */
    public static void grant(String callNumber, int gems) {
        // The admin/ path gets no Authorization header, because send adds one only for api/ paths.
        call("POST", "admin/token/grant", "userCallNumber", callNumber, "tokens", "" + gems);
    }

    /**
     * A body that does not start with "{" becomes an empty object, for example the empty body left
     * after a second 401. Callers that expect a JSON array read request's bytes instead.
     */
    public static JsonObject call(String verb, String path, String... params) {
        String body = new String(request(verb, path, params), StandardCharsets.UTF_8);
        return body.startsWith("{") ? JsonParser.parseString(body).getAsJsonObject() : new JsonObject();
    }

    /**
     * There are at most two attempts. A 401 on the first drops the token, so the second fetches a
     * new one. A second failure returns an empty array rather than null.
     */
    public static byte[] request(String verb, String path, String... params) {
        for (int attempt = 0; ; attempt++) {
            byte[] answer = send(verb, path, params);
            if (answer != null || attempt > 0) return answer == null ? new byte[0] : answer;
            token = null;       // the back end was restarted: its tokens are gone
        }
    }

    /** Posts a file as the one part of a multipart form (e.g. a profile picture), the params in the query. */
    public static void upload(String path, String fileField, byte[] file, String... params) {
        for (int attempt = 0; ; attempt++) {
            try {
                StringBuilder query = new StringBuilder();
                // The params must hold an even number of name and value pairs, which go into the
                // query because the body carries only the file.
                for (int i = 0; i < params.length; i += 2)
                    query.append(i == 0 ? "?" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
                HttpURLConnection c = (HttpURLConnection) new URL(BASE + path + query).openConnection();
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Authorization", "Bearer " + token());
                // The boundary is fixed as "part" and must match the --part markers written below.
                c.setRequestProperty("Content-Type", "multipart/form-data; boundary=part");
                c.getOutputStream().write(("--part\r\nContent-Disposition: form-data; name=\"" + fileField + "\"; filename=\"file\"\r\n\r\n")
                        .getBytes(StandardCharsets.UTF_8));
                c.getOutputStream().write(file);
                c.getOutputStream().write("\r\n--part--\r\n".getBytes(StandardCharsets.UTF_8));
                // Reading the response code sends the request. A first 401 clears the token and
                // loops, while any other non-200 code, or a second 401, fails.
                if (c.getResponseCode() == 200) return;
                if (c.getResponseCode() != 401 || attempt > 0) throw new IllegalStateException(path + ": " + c.getResponseCode());
                token = null;
            } catch (Exception e) {
                // The IllegalStateException thrown above is also caught here, so it reaches the
                // caller wrapped in a RuntimeException.
                throw new RuntimeException(e);
            }
        }
    }

    /** The answer's body, or null when the back end did not know the token (401). */
    private static byte[] send(String verb, String path, String... params) {
        try {
            StringBuilder form = new StringBuilder();
            for (int i = 0; i < params.length; i += 2)
                form.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
            URL url = new URL(BASE + path + (verb.equals("GET") && params.length > 0 ? "?" + form : ""));
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setRequestMethod(verb);
            // Only api/ paths carry the bearer token; admin/ and oauth/ paths go without one.
            if (path.startsWith("api/")) c.setRequestProperty("Authorization", "Bearer " + token());
            if (verb.equals("POST")) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                c.getOutputStream().write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Null tells request to refetch the token and try again.
            if (c.getResponseCode() == 401) return null;
            // For codes of 400 and above the error body is returned instead of an exception, and a
            // missing error stream gives an empty array.
            InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (in != null) in.transferTo(out);
            return out.toByteArray();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The method is synchronized, so concurrent callers fetch a missing token only once.
     */
    private static synchronized String token() throws Exception {
        if (token == null) {
            HttpURLConnection c = (HttpURLConnection) new URL(BASE + "oauth/token").openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.getOutputStream().write("grant_type=client_credentials".getBytes(StandardCharsets.UTF_8));
            // access_token is read from the JSON answer; a failed token request throws from
            // getInputStream.
            token = JsonParser.parseString(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8))
                    .getAsJsonObject().get("access_token").getAsString();
        }
        return token;
    }
}
