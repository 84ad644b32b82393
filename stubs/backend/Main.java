// Replacement back end: starts its servers on 127.0.0.1 from stubs/backend/data.json (args[0]); the prosody config
// for account creation comes in -Dprosody.config. Run by stubs/start.sh from the repository root.
package backend;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

public final class Main {
    public static void main(String[] args) throws Exception {
        JsonObject data = JsonParser.parseString(Files.readString(Path.of(args[0]))).getAsJsonObject();
        JsonObject ports = data.getAsJsonObject("ports");
        Store store = new Store(data, new Xmpp(data.getAsJsonObject("xmpp"), System.getProperty("prosody.config")));
        new Api(store).start(ports.get("api").getAsInt());
        FileServer.start(store, ports.get("file").getAsInt());
        FileServer.start(store, ports.get("fileOld").getAsInt());
        VfServer.start(store, ports.get("vf").getAsInt());
        new SignalServer(store, ports.get("signal").getAsInt()).start();
        System.out.println("back end up");
    }
}
