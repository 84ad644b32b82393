// Replacement back end: the chat server side of it. Creates and deletes prosody accounts (prosodyctl) and sends
// server messages from its own account over plain XMPP (SASL PLAIN, bind, <message>), one connection per message.
package backend;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class Xmpp {
    // ArgoConstants.SystemMessageType ordinals, and MessageType.SYSTEM
    static final int SUSPEND = 1, ACCOUNT_REFRESH = 2, TOKEN_REFRESH = 3;
    private static final int TYPE_SYSTEM = 0;

    private final String host, domain, user, password, config;
    private final int port;
    private final ExecutorService sender = Executors.newSingleThreadExecutor();

    Xmpp(JsonObject settings, String prosodyConfig) {
        host = settings.get("host").getAsString();
        port = settings.get("port").getAsInt();
        domain = settings.get("domain").getAsString();
        user = settings.get("user").getAsString();
        password = settings.get("password").getAsString();
        config = prosodyConfig;
        register(user, password);
    }

    /** Creates the account (or sets its password when it exists). */
    void register(String callNumber, String pw) {
        prosodyctl("register", callNumber, domain, pw);
    }

    void delete(String callNumber) {
        prosodyctl("deluser", callNumber + "@" + domain);
    }

    private void prosodyctl(String... args) {
        String[] cmd = new String[args.length + 3];
        cmd[0] = "prosodyctl";
        cmd[1] = "--config";
        cmd[2] = config;
        System.arraycopy(args, 0, cmd, 3, args.length);
        try {
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
            if (p.waitFor() != 0) System.out.println("prosodyctl " + args[0] + " " + args[1] + " failed: " + out);
        } catch (IOException | InterruptedException e) {
            System.out.println("prosodyctl " + args[0] + " failed: " + e);
        }
    }

    /** A SYSTEM message {"type":0,"subType":..,"msg":..} to the user. */
    void system(String toCallNumber, int subType, String msg) {
        JsonObject body = new JsonObject();
        body.addProperty("type", TYPE_SYSTEM);
        body.addProperty("subType", subType);
        body.addProperty("msg", msg);
        String to = toCallNumber.toLowerCase() + "@" + domain;
        sender.execute(() -> {
            try {
                deliver(to, body.toString());
                System.out.println("xmpp -> " + to + " " + body);
            } catch (IOException e) {
                System.out.println("xmpp to " + to + " failed: " + e);
            }
        });
    }

    private void deliver(String to, String body) throws IOException {
        try (Socket socket = new Socket(host, port)) {
            socket.setSoTimeout(10000);
            OutputStream out = socket.getOutputStream();
            Reader in = new Reader(socket.getInputStream());
            String open = "<?xml version='1.0'?><stream:stream to='" + domain + "' xmlns='jabber:client'"
                    + " xmlns:stream='http://etherx.jabber.org/streams' version='1.0'>";
            write(out, open);
            in.await("</stream:features>");
            String auth = Base64.getEncoder().encodeToString(("\0" + user + "\0" + password).getBytes(StandardCharsets.UTF_8));
            write(out, "<auth xmlns='urn:ietf:params:xml:ns:xmpp-sasl' mechanism='PLAIN'>" + auth + "</auth>");
            in.await("<success");
            write(out, open);
            in.await("</stream:features>");
            write(out, "<iq type='set' id='bind1'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><resource>backend</resource></bind></iq>");
            in.await("</iq>");
            write(out, "<message type='chat' to='" + to + "'><body>" + escape(body) + "</body></message></stream:stream>");
            in.await("</stream:stream>");
        }
    }

    private static void write(OutputStream out, String xml) throws IOException {
        out.write(xml.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** Reads the server's stream until a marker shows up; a SASL or stream error fails. */
    private static final class Reader {
        private final InputStream in;
        private final StringBuilder seen = new StringBuilder();
        private int from;

        Reader(InputStream in) {
            this.in = in;
        }

        void await(String marker) throws IOException {
            byte[] buf = new byte[4096];
            while (seen.indexOf(marker, from) < 0) {
                if (seen.indexOf("<failure", from) >= 0 || seen.indexOf("<stream:error", from) >= 0)
                    throw new IOException("refused: " + seen.substring(from));
                int n = in.read(buf);
                if (n < 0) throw new IOException("closed before " + marker);
                seen.append(new String(buf, 0, n, StandardCharsets.UTF_8));
            }
            from = seen.indexOf(marker, from) + marker.length();
        }
    }
}
