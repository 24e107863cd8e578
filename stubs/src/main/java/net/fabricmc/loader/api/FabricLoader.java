/*
 * Stand-in for Fabric Loader: the game folder is `run` under the working folder, the config
 * folder `run/config`, and the one mod container comes from fabric.mod.json on the class path.
 * It calls the `client` entrypoints that fabric.mod.json names.
 */
package net.fabricmc.loader.api;

import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.metadata.ModOrigin;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    private final Path gameDir = Path.of(System.getProperty("standin.gameDir", "run")).toAbsolutePath();
    private ModContainer mod;
    private JsonObject json;

    public static FabricLoader getInstance() { return INSTANCE; }

    public Path getGameDir() { return gameDir; }
    public Path getConfigDir() { return gameDir.resolve("config"); }

    public Optional<ModContainer> getModContainer(String id) {
        read();
        // Knows just the one mod from fabric.mod.json; Fabric Loader answers for every loaded mod.
        return mod != null && mod.getMetadata().getId().equals(id) ? Optional.of(mod) : Optional.empty();
    }

    /** Creates and calls each `client` entrypoint; returns their class names. */
    public List<String> runClientEntrypoints() throws ReflectiveOperationException {
        read();
        List<String> ran = new ArrayList<>();
        for (JsonElement e : json.getAsJsonObject("entrypoints").getAsJsonArray("client")) {
            // Entries must be class-name strings; the object form with an adapter, which Fabric
            // Loader accepts, throws here.
            Class<?> c = Class.forName(e.getAsString(), true, FabricLoader.class.getClassLoader());
            ((ClientModInitializer) c.getDeclaredConstructor().newInstance()).onInitializeClient();
            ran.add(c.getName());
        }
        return ran;
    }

    private synchronized void read() {
        if (json != null) return;
        URL url = FabricLoader.class.getClassLoader().getResource("fabric.mod.json");
        try (var reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            json = JsonParser.parseReader(reader).getAsJsonObject();
            Path origin = Path.of(url.toURI()).getParent();
            mod = new ModContainer(new ModContainer.Metadata(json.get("id").getAsString(),
                    new ModContainer.Version(json.get("version").getAsString())),
                    new ModOrigin(ModOrigin.Kind.PATH, List.of(origin)));
        } catch (Exception e) {
            throw new IllegalStateException("fabric.mod.json unreadable", e);
        }
    }
}
