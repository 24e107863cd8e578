/*
 * Stand-in for the Mojang profile API (api.mojang.com), as SkinManager uses it:
 * GET /users/profiles/minecraft/<name> answers {"id":"<uuid without dashes>","name":"<Name>"} for a
 * player who has <data>/skins/<Name>.png (name matched ignoring case), and 404 with
 * {"path":...,"errorMessage":"Couldn't find any profile with name <name>"} otherwise, as Mojang does.
 */
package standin.servers;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.file.Path;

public final class MojangApiServer extends HttpService {
    private static final String PREFIX = "/users/profiles/minecraft/";

    private final SkinFolder skins;

    MojangApiServer(SkinFolder skins) throws IOException {
        super("mojang-api");
        this.skins = skins;
        server.createContext(PREFIX, this::profile);
        server.createContext("/", Http::notFound);
        server.start();
    }

    private void profile(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String name = path.substring(PREFIX.length());
        JsonObject o = new JsonObject();
        if (!name.matches("[A-Za-z0-9_]{1,25}")) {
            o.addProperty("path", path);
            o.addProperty("errorMessage", "getProfileName.name: Invalid profile name");
            Http.json(ex, 400, o.toString());
            return;
        }
        Path skin = skins.byName(name);
        if (skin == null) {
            o.addProperty("path", path);
            o.addProperty("errorMessage", "Couldn't find any profile with name " + name);
            Http.json(ex, 404, o.toString());
            return;
        }
        String real = SkinFolder.playerName(skin);
        o.addProperty("id", SkinFolder.undashed(SkinFolder.uuidOf(real)));
        o.addProperty("name", real);
        Http.json(ex, 200, o.toString());
    }
}
