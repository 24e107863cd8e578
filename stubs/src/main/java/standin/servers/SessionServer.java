/*
 * Stand-in for Mojang's session server (sessionserver.mojang.com) and texture host
 * (textures.minecraft.net), as SkinManager uses them: GET /session/minecraft/profile/<uuid> answers
 * {"id","name","properties":[{"name":"textures","value":base64({"timestamp","profileId",
 * "profileName","textures":{"SKIN":{"url":...}}})}],"profileActions":[]} for a UUID that belongs to
 * a <data>/skins/<Name>.png, and 204 No Content for an unknown UUID, as Mojang does. The skin URL
 * is /texture/<sha-256 of the PNG> on this stand-in, which serves the PNG. Nothing is signed.
 */
package standin.servers;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.UUID;

/**
 * Answers profile lookups for the UUIDs of PNG files in the skin folder and serves those PNGs by
 * their SHA-256. Unlike Mojang's session server, it ignores the unsigned query parameter, so the
 * textures property never carries a signature, even with unsigned=false.
 */
public final class SessionServer extends HttpService {
    private static final String PROFILE = "/session/minecraft/profile/";
    private static final String TEXTURE = "/texture/";

    private final SkinFolder skins;

    SessionServer(SkinFolder skins) throws IOException {
        super("session");
        this.skins = skins;
        server.createContext(PROFILE, this::profile);
        server.createContext(TEXTURE, this::texture);
        server.createContext("/", Http::notFound);
        server.start();
    }

    private void profile(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String raw = path.substring(PROFILE.length());
        UUID id = SkinFolder.parseUuid(raw);
        if (id == null) {
            JsonObject err = new JsonObject();
            err.addProperty("path", path);
            err.addProperty("errorMessage", "Not a valid UUID: " + raw);
            Http.json(ex, 400, err.toString());
            return;
        }
        Path skin = skins.byUuid(id);
        if (skin == null) {
            Http.empty(ex, 204);
            return;
        }
        String name = SkinFolder.playerName(skin);
        JsonObject skinEntry = new JsonObject();
        skinEntry.addProperty("url", url() + TEXTURE + SkinFolder.hashOf(skin));
        JsonObject textures = new JsonObject();
        textures.add("SKIN", skinEntry);
        JsonObject value = new JsonObject();
        value.addProperty("timestamp", System.currentTimeMillis());
        value.addProperty("profileId", SkinFolder.undashed(id));
        value.addProperty("profileName", name);
        value.add("textures", textures);

        JsonObject property = new JsonObject();
        property.addProperty("name", "textures");
        property.addProperty("value", Base64.getEncoder().encodeToString(value.toString().getBytes(StandardCharsets.UTF_8)));
        JsonArray properties = new JsonArray();
        properties.add(property);
        JsonObject o = new JsonObject();
        o.addProperty("id", SkinFolder.undashed(id));
        o.addProperty("name", name);
        o.add("properties", properties);
        o.add("profileActions", new JsonArray());
        Http.json(ex, 200, o.toString());
    }

    private void texture(HttpExchange ex) throws IOException {
        String hash = ex.getRequestURI().getPath().substring(TEXTURE.length());
        Path skin = hash.matches("[0-9a-fA-F]{64}") ? skins.byHash(hash) : null;
        if (skin == null) Http.notFound(ex);
        else Http.file(ex, skin);
    }
}
