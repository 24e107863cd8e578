/*
 * Manages two client-side skin collections on disk: up to five saved skins in skinsDir and a
 * capped list of recently worn skins in historyDir. Each file that loads becomes a registered
 * dynamic texture, cached in an insertion-ordered map keyed by file name. Skins enter the saved
 * set from a player-name lookup or a file picker; both do their slow work on a daemon thread and
 * hand the bytes back to the client thread, where saveSkin validates, writes and rescans.
 * applySkin records the chosen file name in ClientSettings.skin and copies the worn image into
 * history, while a short-lived status line reports each outcome.
 */
package com.tornevan.hud;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tornevan.TorneVanClient;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

/**
 * The skin lockers, both of them:
 *
 *   - your 5 permanent lockers in config/tornevan/skins/
 *   - your last 12 worn skins, in config/tornevan/skin-history/
 *
 * Everything in here is client side.
 */
public final class SkinManager {

    /**
     * Saved skins live here as plain .png files; the file name itself is the key in the skins map
     * and the value stored in ClientSettings.skin.
     */
    public static final Path skinsDir = FabricLoader.getInstance().getConfigDir().resolve("tornevan").resolve("skins");

    /** Stash of YOUR own skin, so you can always go back with one click. */
    private static final Path originalSkinFile = FabricLoader.getInstance().getConfigDir().resolve("tornevan").resolve("original-skin.png");

    /**
     * Skins you wore in the past. Any 64x64 .png dropped in here shows up
     * as a recent skin.
     */
    public static final Path historyDir = FabricLoader.getInstance().getConfigDir().resolve("tornevan").resolve("skin-history");

    /**
     * Cap on saved skins, enforced through isSlotsFull before any lookup, upload or history
     * restore.
     */
    public static final int SKIN_SLOTS = 5;
    /**
     * Number of recent skins kept; saveToHistory trims the folder to the newest 12 files.
     */
    public static final int HISTORY_LIMIT = 12;

    /** Strict timeouts so we never hang on a dead connection. */
    private static final HttpClient httpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10L)).followRedirects(HttpClient.Redirect.NORMAL).build();

    /**
     * Saved skins by file name, in the order they were first loaded; reloadSkins appends new files
     * and releases the textures of ones gone from disk, so an entry exists only while its file
     * does and loaded cleanly.
     */
    private static final Map<String, LocalSkin> skins = new LinkedHashMap<String, LocalSkin>();
    /**
     * Recent skins by history file name; getHistory reverses this order so the newest timestamped
     * file comes first.
     */
    private static final Map<String, HistorySkin> history = new LinkedHashMap<String, HistorySkin>();
    /**
     * Set at the start of each rescan, so the maps fill lazily on first read and afterwards change
     * only through explicit reloads, or for history when saveToHistory clears historyLoaded.
     */
    private static boolean skinsLoaded;
    private static boolean historyLoaded;

    /**
     * Written from background threads and read on the client thread, hence volatile; while true,
     * each blocks a second start of its operation.
     */
    private static volatile boolean uploading;
    private static volatile boolean lookingUp;
    private static volatile String statusMessage = "";
    /**
     * Epoch millis after which getStatusMessage hides statusMessage.
     */
    private static volatile long statusUntil;
    private static LocalSkin pendingSkin;

    private SkinManager() {
    }

    // ---------------------------------------------------------------- reading

    /**
     * Your 5 permanent lockers.
     */
    public static List<LocalSkin> getSkins() {
        // Lazy first scan; later calls reuse the cached map until something calls reloadSkins.
        if (!skinsLoaded) {
            reloadSkins();
        }
        // Returns a copy, so callers can iterate while a delete or reload changes the map.
        return new ArrayList<LocalSkin>(skins.values());
    }

    public static boolean isSlotsFull() {
        // Goes through getSkins, so the first check also performs the initial folder scan.
        return getSkins().size() >= SKIN_SLOTS;
    }

    /**
     * The skin you're currently wearing, or null if you've gone back to your
     * real skin.
     */
    public static LocalSkin getActiveSkin() {
        // ClientSettings.skin holds a saved skin's file name such as "Knight.png"; empty means no
        // custom skin.
        String name = ClientSettings.skin;
        if (name == null || name.isEmpty()) {
            return null;
        }
        if (!skinsLoaded) {
            reloadSkins();
        }
        // Also null when the stored name has no loaded entry, for example after its file was
        // removed from disk.
        return skins.get(name);
    }

    public static String getStatusMessage() {
        // While a lookup runs, the message stays visible even past its deadline; otherwise it
        // disappears once statusUntil passes, so setStatus("Skin applied", 4000) shows for four
        // seconds.
        return System.currentTimeMillis() >= statusUntil && !lookingUp ? "" : statusMessage;
    }

    public static boolean isLookingUp() {
        return lookingUp;
    }

    /**
     * Each call replaces the previous message and deadline outright.
     */
    private static void setStatus(String text, long ms) {
        statusMessage = text;
        statusUntil = System.currentTimeMillis() + ms;
    }

    // --------------------------------------------------------------- loading

    /**
     * Rescans the folder. Cheap enough to call after every add or delete.
     */
    public static void reloadSkins() {
        // Marked loaded before any I/O, so a failing folder does not trigger a rescan on every
        // getSkins call.
        skinsLoaded = true;
        try {
            Files.createDirectories(skinsDir);
        } catch (IOException e) {
            TorneVanClient.LOGGER.warn("Could not create {}", skinsDir, e);
            // Leaves the cached map untouched when the folder can't be created.
            return;
        }

        ArrayList<Path> files = new ArrayList<Path>();
        // The .png match ignores case, and sorting by path gives the first load an alphabetical
        // order.
        try (Stream<Path> s = Files.list(skinsDir)) {
            s.filter(p -> p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".png")).sorted().forEach(files::add);
        } catch (IOException e) {
            TorneVanClient.LOGGER.warn("Could not list {}", skinsDir, e);
        }

        // Holds every .png seen, including ones that fail to load, so the removal pass only drops
        // names that are gone from disk.
        ArrayList<String> present = new ArrayList<String>();
        for (Path file : files) {
            String name = file.getFileName().toString();
            present.add(name);
            // Already-loaded skins keep their texture; only new files are decoded, which keeps
            // repeated rescans cheap.
            if (skins.containsKey(name)) {
                continue;
            }
            LocalSkin skin;
            // The texture path uses the sanitized key, so "Red Knight.png" becomes
            // tornevan:skins/red_knight.png; files that aren't 64x64 or fail to decode are
            // skipped and retried on the next rescan.
            if ((skin = loadSkin(file, "skins/" + toSkinKey(name))) == null) continue;
            skins.put(name, skin);
        }

        // Free the textures for anything removed from disk.
        for (String name : new ArrayList<String>(skins.keySet())) {
            if (present.contains(name)) continue;
            // Releases the texture registered for that skin so the texture manager doesn't keep a
            // removed file's image.
            Minecraft.getInstance().getTextureManager().release(skins.remove(name).getTextureId());
        }
    }

    // Just a stable identifier for a file. Lowercased, anything outside a-z, 0-9, _ . - replaced.
    private static String toSkinKey(String name) {
        // Example: "My Skin!.PNG" becomes "my_skin_.png", which is usable as an Identifier path.
        return name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.-]", "_");
    }

    /**
     * Loads one skin file into a texture, or null if it isn't a real 64x64
     * skin.
     */
    private static LocalSkin loadSkin(Path file, String path) {
        // try-with-resources closes the stream; on success the decoded image itself is handed to
        // the DynamicTexture.
        try (InputStream in = Files.newInputStream(file)) {
            NativeImage image = NativeImage.read(in);
            // Only exact 64x64 images count; 64x32 and larger skins are rejected here.
            if (image.getWidth() != 64 || image.getHeight() != 64) {
                image.close();
                return null;
            }
            Identifier id = Identifier.fromNamespaceAndPath("tornevan", path);
            boolean slim = isSlimSkin(image);
            // Must run on the client thread, which is why both add paths post saveSkin, and so
            // this rescan, through Minecraft.execute.
            Minecraft.getInstance().getTextureManager().register(id, new DynamicTexture(() -> "Lethal Client skin " + path, image));
            return new LocalSkin(file.getFileName().toString(), id, slim);
        } catch (IOException | RuntimeException e) {
            // Runtime errors from decoding or registration are caught too, so one bad file is only
            // logged and skipped.
            TorneVanClient.LOGGER.warn("Could not load skin {}", file, e);
            return null;
        }
    }

    /**
     * Slim ("Alex") skins leave these two arm pixels transparent.
     */
    private static boolean isSlimSkin(NativeImage image) {
        // getPixel returns a packed 32-bit value with alpha in the top byte; >>> 24 extracts it
        // unsigned, and the skin counts as slim only when both sampled pixels are fully
        // transparent.
        return image.getPixel(54, 20) >>> 24 == 0 && image.getPixel(55, 31) >>> 24 == 0;
    }

    // ---------------------------------------------------------------- adding

    /**
     * Looks up a player's name, pulls the skin their account already uses,
     * and drops it in your 5 permanent lockers.
     */
    public static void lookupSkin(String username) {
        // Refuses while another lookup or an upload is running, without changing the status.
        if (lookingUp || uploading) {
            return;
        }
        // Surrounding spaces are trimmed, so "  Steve_1 " is looked up as "Steve_1".
        final String query = username == null ? "" : username.trim();
        if (query.isEmpty()) {
            setStatus("Type a player's name first", 3000L);
            return;
        }
        // Only letters, numbers and underscores, up to 16 chars. Reject anything else
        // before wasting a network call, otherwise we just get a confusing "not found".
        if (!query.matches("[A-Za-z0-9_]{1,16}")) {
            setStatus("That isn't a valid Minecraft name", 3500L);
            return;
        }
        // Checked before any network call, so a full set of slots costs no requests.
        if (SkinManager.isSlotsFull()) {
            setStatus("All 5 slots are full. Delete a skin first.", 3500L);
            return;
        }
        lookingUp = true;
        // The long deadline covers three sequential requests; getStatusMessage keeps it shown
        // anyway while lookingUp is true.
        setStatus("Looking up " + query + "...", 60000L);
        // Network work runs off the client thread; every outcome goes back through
        // Minecraft.execute, where lookingUp is cleared and textures can be registered.
        Thread t = new Thread(() -> {
            byte[] png = null;
            String error = null;
            // Starts as typed and becomes the account's own spelling when the response includes a
            // name, so "steve_1" may be saved under its proper capitalization.
            String resolvedName = query;
            try {
                // 1. name -> uuid
                HttpResponse<String> idRes = SkinManager.httpClient.send(HttpRequest.newBuilder(URI.create(System.getProperty("tornevan.mojangApi", "https://api.mojang.com") + "/users/profiles/minecraft/" + query)).timeout(Duration.ofSeconds(15L)).GET().build(), HttpResponse.BodyHandlers.ofString());
                // A missing player shows up as 404, 204 or an empty body; all three give the same
                // "no player" message.
                if (idRes.statusCode() == 404 || idRes.statusCode() == 204 || idRes.body() == null || idRes.body().isBlank()) {
                    error = "No player called " + query;
                } else if (idRes.statusCode() != 200) {
                    error = "Minecraft's servers are busy (" + idRes.statusCode() + "). Try again.";
                } else {
                    // Malformed JSON or a missing field throws here and lands in the catch below
                    // with the generic connection message.
                    JsonObject idJson = JsonParser.parseString(idRes.body()).getAsJsonObject();
                    String uuid = idJson.get("id").getAsString();
                    if (idJson.has("name")) {
                        resolvedName = idJson.get("name").getAsString();
                    }
                    // 2. uuid -> signed profile -> skin url
                    HttpResponse<String> profRes = SkinManager.httpClient.send(HttpRequest.newBuilder(URI.create(System.getProperty("tornevan.sessionServer", "https://sessionserver.mojang.com") + "/session/minecraft/profile/" + uuid)).timeout(Duration.ofSeconds(15L)).GET().build(), HttpResponse.BodyHandlers.ofString());
                    if (profRes.statusCode() != 200) {
                        error = "Couldn't read that player's profile (" + profRes.statusCode() + ")";
                    } else {
                        JsonObject prof = JsonParser.parseString(profRes.body()).getAsJsonObject();
                        // The profile's first property holds a Base64-encoded JSON document whose
                        // textures object carries the skin URL.
                        String encoded = prof.getAsJsonArray("properties").get(0).getAsJsonObject().get("value").getAsString();
                        JsonObject textures = JsonParser.parseString(new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("textures");
                        if (textures != null && textures.has("SKIN")) {
                            String url = textures.getAsJsonObject("SKIN").get("url").getAsString();
                            // The download's status code isn't checked here; whatever bytes come
                            // back are validated as a 64x64 PNG in saveSkin.
                            png = SkinManager.httpClient.send(HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(20L)).GET().build(), HttpResponse.BodyHandlers.ofByteArray()).body();
                        } else {
                            // No SKIN entry means the account uses a default model, so there is
                            // nothing to copy.
                            error = resolvedName + " is using a default skin (Steve/Alex), nothing to grab.";
                        }
                    }
                }
            } catch (Exception e) {
                TorneVanClient.LOGGER.warn("Skin lookup for {} failed", query, e);
                // Any exception, including JSON parsing errors and timeouts, maps to this one
                // message after being logged.
                error = "Couldn't reach Minecraft's servers. Try again.";
            }
            final byte[] finalPng = png;
            final String finalError = error;
            final String finalName = resolvedName;
            Minecraft.getInstance().execute(() -> {
                // Cleared on the client thread before saving, so applySkin and later lookups
                // unblock as soon as the result is handled.
                SkinManager.lookingUp = false;
                if (finalError != null) {
                    SkinManager.setStatus(finalError, 5000L);
                    return;
                }
                // On success saveSkin writes a file named after the player, rescans and sets the
                // "Added" status.
                SkinManager.saveSkin(finalPng, finalName);
            });
        }, "Lethal Client skin lookup");
        // Daemon, so an unfinished request never keeps the game process alive at exit.
        t.setDaemon(true);
        t.start();
    }

    /**
     * Opens a file picker and adds the chosen PNG to your lockers.
     */
    public static void uploadSkin() {
        // Only one picker at a time; the finally block clears the flag when the picker thread
        // ends.
        if (uploading) {
            return;
        }
        if (SkinManager.isSlotsFull()) {
            SkinManager.setStatus("All 5 slots are full. Delete a skin first.", 3500L);
            return;
        }
        uploading = true;
        Thread t = new Thread(() -> {
            try {
                String chosen;
                try (MemoryStack stack = MemoryStack.stackPush()) {
                    // One-entry filter list for the native dialog; flip sets the limit so only the
                    // single pattern is passed.
                    PointerBuffer filters = stack.mallocPointer(1);
                    filters.put(stack.UTF8("*.png"));
                    filters.flip();
                    // Blocks this thread until the dialog closes, which is why it runs off the
                    // client thread.
                    chosen = TinyFileDialogs.tinyfd_openFileDialog("Choose a Minecraft skin (64x64 PNG)", "", filters, "Skins", false);
                }
                // Null means the dialog was cancelled; the finally block still clears uploading.
                if (chosen == null) {
                    return;
                }
                SkinManager.skinChosen(chosen);
            } catch (IOException | RuntimeException e) {
                TorneVanClient.LOGGER.warn("Skin upload failed", e);
                // The failure status is set on the client thread like every other status update.
                Minecraft.getInstance().execute(() -> SkinManager.setStatus("Could not open that file", 3500L));
                return;
            } finally {
                uploading = false;
            }
        }, "Lethal Client skin picker");
        t.setDaemon(true);
        t.start();
    }

    /**
     * The file chosen in the picker: read here, then saved on the client thread.
     */
    public static void skinChosen(String chosen) throws IOException {
        byte[] bytes = Files.readAllBytes(Path.of(chosen));
        // Keeps only the file name, drops a .png extension in any case and strips
        // characters not allowed in file names, so "Red Knight.PNG" becomes "Red Knight".
        String base = Path.of(chosen).getFileName().toString().replaceAll("(?i)\\.png$", "").replaceAll("[\\\\/:*?\"<>|]", "").trim();
        // Saving is posted to the client thread because it rescans and registers textures;
        // an empty name falls back to "Skin".
        Minecraft.getInstance().execute(() -> SkinManager.saveSkin(bytes, base.isEmpty() ? "Skin" : base));
    }

    /**
     * Saves a skin into the lockers under a free file name.
     * Returns the filename it landed as, or null on failure.
     */
    private static String saveSkin(byte[] bytes, String base) {
        // Decodes the bytes only to check their size; try-with-resources closes the image at once,
        // and the raw bytes are what get written.
        try (NativeImage check = NativeImage.read(bytes)) {
            if (check.getWidth() != 64 || check.getHeight() != 64) {
                SkinManager.setStatus("That isn't a 64x64 Minecraft skin", 3500L);
                return null;
            }
        } catch (IOException e) {
            // Bytes that NativeImage can't decode end up here, including a download that returned
            // no image.
            SkinManager.setStatus("That isn't a PNG picture", 3500L);
            return null;
        }
        String name = base;
        int i = 2;
        // Picks the first free name by appending a counter: with "Steve.png" and "Steve 2.png"
        // present, base "Steve" lands as "Steve 3.png".
        while (Files.exists(skinsDir.resolve(name + ".png"))) {
            name = base + " " + i;
            ++i;
        }
        try {
            Files.createDirectories(skinsDir);
            Files.write(skinsDir.resolve(name + ".png"), bytes);
        } catch (IOException e) {
            SkinManager.setStatus("Could not save the skin", 3500L);
            return null;
        }
        // The rescan loads the new file into a texture, so it appears in getSkins right away.
        SkinManager.reloadSkins();
        SkinManager.setStatus("Added " + name + ". Click it to wear it.", 3500L);
        // Returns the full file name, which is the key applySkin expects.
        return name + ".png";
    }

    /**
     * Removes a skin from your lockers. If it was the one you wore, you go
     * back to your real skin.
     */
    public static void deleteSkin(LocalSkin skin) {
        try {
            // A missing file is not an error here; the rescan below drops its map entry either
            // way.
            Files.deleteIfExists(skinsDir.resolve(skin.getFileName()));
        } catch (IOException e) {
            TorneVanClient.LOGGER.warn("Could not delete skin {}", skin.getFileName(), e);
        }
        // Clears the worn-skin setting when it points at this file, so getActiveSkin returns null
        // afterwards.
        if (skin.getFileName().equals(ClientSettings.skin)) {
            ClientSettings.skin = "";
            ClientSettings.save();
        }
        // The rescan also releases the removed file's texture.
        SkinManager.reloadSkins();
    }

    // ---------------------------------------------------------------- wearing

    /**
     * Swap to a skin. Instant. An empty name puts your real skin back.
     */
    public static void applySkin(String name) {
        // Ignored while a lookup is in flight.
        if (lookingUp) {
            return;
        }
        Path file;
        boolean slim;
        if (name.isEmpty()) {
            // With no stashed original image there is nothing to read, so only the setting is
            // cleared.
            if (!Files.exists(originalSkinFile)) {
                ClientSettings.skin = "";
                ClientSettings.save();
                SkinManager.setStatus("Back to your normal skin", 3000L);
                return;
            }
            file = originalSkinFile;
            // Takes the model from pendingSkin when set, otherwise from the stored
            // ClientSettings.originalSkinSlim.
            slim = SkinManager.pendingSkin != null ? SkinManager.pendingSkin.isSlim() : ClientSettings.originalSkinSlim;
        } else {
            LocalSkin skin = skins.get(name);
            // Only names currently in the loaded map can be worn; unknown names are ignored
            // without a status.
            if (skin == null) {
                return;
            }
            file = skinsDir.resolve(name);
            slim = skin.isSlim();
        }

        byte[] bytes;
        try {
            // The file is read before the setting changes, so an unreadable file leaves the
            // current skin as it was.
            bytes = Files.readAllBytes(file);
        } catch (IOException e) {
            SkinManager.setStatus("Couldn't read that skin", 3500L);
            return;
        }

        // Stores the empty string for the original skin and the file name otherwise.
        ClientSettings.skin = name;
        ClientSettings.save();

        // Your recent skins. The original stash is not in here.
        boolean real = !name.isEmpty();
        // Strips the extension for the history label, so "Steve 3.png" gives "Steve 3".
        String display = real ? name.replaceAll("(?i)\\.png$", "") : "";
        if (real) {
            // Only saved skins go into history; returning to the original skin adds nothing.
            SkinManager.saveToHistory(bytes, display);
        }
        SkinManager.setStatus(real ? "Skin applied" : "Back to your normal skin", 4000L);
    }

    // ---------------------------------------------------------------- history

    /**
     * Adds a skin to the recent list, or lifts it to the top if it's already
     * there. The last 12 survive between games.
     */
    private static void saveToHistory(byte[] png, String display) {
        try {
            Files.createDirectories(historyDir);

            // Same pixels again? Drop the older copy, the fresh one wins.
            try (Stream<Path> s = Files.list(historyDir)) {
                // Compares whole file contents, so the same image worn under another name still
                // replaces its older copy.
                for (Path file : s.filter(p -> p.getFileName().toString().endsWith(".png")).toList()) {
                    try {
                        // Unreadable files are skipped rather than aborting the save.
                        if (!Arrays.equals(Files.readAllBytes(file), png)) continue;
                        Files.deleteIfExists(file);
                    } catch (IOException ignored) {
                    }
                }
            }

            // Keeps letters, digits, underscore, space, dot and hyphen; any other character
            // becomes an underscore.
            String safe = display.replaceAll("[^A-Za-z0-9_ .-]", "_").trim();
            if (safe.isEmpty()) {
                safe = "Skin";
            }
            // The name is the current epoch millis, two underscores, then the label, e.g.
            // "1234__Steve 3.png"; historyDisplayName later splits on the first "__".
            Files.write(historyDir.resolve(System.currentTimeMillis() + "__" + safe + ".png"), png);

            // Cap it. Filenames start with a timestamp so sorting is chronological.
            try (Stream<Path> s = Files.list(historyDir)) {
                // A lexical sort is chronological while the timestamps share a digit count, so the
                // oldest files come first.
                List<Path> files = s.filter(p -> p.getFileName().toString().endsWith(".png")).sorted().toList();
                // Deletes from the front until 12 remain; with 14 files, indices 0 and 1 are
                // removed.
                for (int i = 0; i < files.size() - HISTORY_LIMIT; i++) {
                    Files.deleteIfExists(files.get(i));
                }
            }
            // Forces getHistory to rescan on its next call so the new entry and any deletions show
            // up.
            historyLoaded = false;
        } catch (IOException e) {
            TorneVanClient.LOGGER.warn("Could not save skin to history", e);
        }
    }

    private static String historyDisplayName(String fileName) {
        // The first "__" marks the end of the timestamp: "1234__Steve 3.png" yields "Steve 3", and
        // a name without the marker is used whole.
        int i = fileName.indexOf("__");
        String display = i >= 0 ? fileName.substring(i + 2) : fileName;
        return display.replaceAll("(?i)\\.png$", "");
    }

    public static List<HistorySkin> getHistory() {
        if (!historyLoaded) {
            reloadHistory();
        }
        ArrayList<HistorySkin> list = new ArrayList<HistorySkin>(history.values());
        // Newest first: entries were added in timestamp order, and each later save has a larger
        // timestamp.
        Collections.reverse(list);
        return list;
    }

    private static void reloadHistory() {
        // As in reloadSkins, marked first so a failure doesn't retry on every call; here failures
        // are silent.
        historyLoaded = true;
        try {
            Files.createDirectories(historyDir);
        } catch (IOException e) {
            return;
        }
        ArrayList<Path> files = new ArrayList<Path>();
        try (Stream<Path> s = Files.list(historyDir)) {
            s.filter(p -> p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".png")).sorted().forEach(files::add);
        } catch (IOException e) {
            return;
        }
        ArrayList<String> present = new ArrayList<String>();
        for (Path file : files) {
            HistorySkin r;
            String fn = file.getFileName().toString();
            present.add(fn);
            // Cached entries keep their textures; only new files are decoded.
            if (history.containsKey(fn) || (r = loadHistorySkin(file)) == null) continue;
            history.put(fn, r);
        }
        for (String fn : new ArrayList<String>(history.keySet())) {
            if (present.contains(fn)) continue;
            // Releases the textures of entries whose files were trimmed or replaced as duplicates.
            Minecraft.getInstance().getTextureManager().release(history.remove(fn).getTextureId());
        }
    }

    private static HistorySkin loadHistorySkin(Path file) {
        try (InputStream in = Files.newInputStream(file)) {
            NativeImage image = NativeImage.read(in);
            if (image.getWidth() != 64 || image.getHeight() != 64) {
                image.close();
                return null;
            }
            String fn = file.getFileName().toString();
            // History textures use their own "history/" path, so they never share an id with a
            // saved skin of the same file name.
            Identifier id = Identifier.fromNamespaceAndPath("tornevan", "history/" + SkinManager.toSkinKey(fn));
            boolean slim = SkinManager.isSlimSkin(image);
            Minecraft.getInstance().getTextureManager().register(id, new DynamicTexture(() -> "Lethal Client history " + fn, image));
            // The display name drops the timestamp prefix and the extension.
            return new HistorySkin(fn, SkinManager.historyDisplayName(fn), id, slim);
        } catch (IOException | RuntimeException e) {
            TorneVanClient.LOGGER.warn("Could not load history skin {}", file, e);
            return null;
        }
    }

    /**
     * Brings a recent skin back into your 5 permanent lockers and wears it.
     * Asks for room if your slots are full.
     */
    public static void applyHistorySkin(HistorySkin recent) {
        if (lookingUp) {
            return;
        }
        // Restoring needs a free slot because it copies the file into the saved set.
        if (SkinManager.isSlotsFull()) {
            SkinManager.setStatus("Slots are full. Delete one to bring a skin back.", 3500L);
            return;
        }
        byte[] bytes;
        try {
            bytes = Files.readAllBytes(historyDir.resolve(recent.getFileName()));
        } catch (IOException e) {
            SkinManager.setStatus("Couldn't read that skin", 3500L);
            return;
        }
        // Copies the bytes into a new saved file named after the history label, then wears that
        // copy under its returned file name.
        String slot = SkinManager.saveSkin(bytes, recent.getDisplayName());
        // Null means saveSkin rejected the image or failed to write it, and it has already set a
        // status.
        if (slot != null) {
            SkinManager.applySkin(slot);
        }
    }

    // ----------------------------------------------------------------- holds

    // A skin in one of the lockers.
    public static final class LocalSkin {
        /**
         * A saved skin; fileName is its name inside skinsDir and also its key in the skins map.
         */
        private final String fileName;
        private final Identifier textureId;
        /**
         * True when isSlimSkin found the slim-arm layout as the file was loaded.
         */
        private final boolean slim;

        LocalSkin(String fileName, Identifier textureId, boolean slim) {
            this.fileName = fileName;
            this.textureId = textureId;
            this.slim = slim;
        }

        public String getFileName() {
            return this.fileName;
        }

        public Identifier getTextureId() {
            return this.textureId;
        }

        public boolean isSlim() {
            return this.slim;
        }
    }

    /**
     * A recent skin loaded from historyDir; fileName keeps the timestamp prefix, while displayName
     * is the label without it.
     */
    public static final class HistorySkin {
        private final String fileName;
        private final String displayName;
        private final Identifier textureId;
        private final boolean slim;

        HistorySkin(String fileName, String displayName, Identifier textureId, boolean slim) {
            this.fileName = fileName;
            this.displayName = displayName;
            this.textureId = textureId;
            this.slim = slim;
        }

        public String getFileName() {
            return this.fileName;
        }

        public String getDisplayName() {
            return this.displayName;
        }

        public Identifier getTextureId() {
            return this.textureId;
        }

        public boolean isSlim() {
            return this.slim;
        }
    }
}
