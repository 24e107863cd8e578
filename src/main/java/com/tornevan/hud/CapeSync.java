/*
 * Tracks which players in your tab list run this same client, and what cape, cosmetics, figure and
 * ranks they have, by exchanging data with a server. onClientTick does its work once every 20
 * ticks: it collects nearby UUIDs, hashes your selected cape file, notices setting changes and
 * asks License for a refresh. fillSyncBody and applyServerResponse are the request and reply
 * halves of one check, and the reply is matched against the list fillSyncBody recorded, so the
 * fill must come first. The reply fills concurrent maps that the getters read, and getCapeTexture
 * downloads, verifies and registers cape PNGs in the background. Known users are saved to a
 * properties file, loaded on the first tick and rewritten when a reply changes them.
 */
package com.tornevan.hud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.tornevan.TorneVanClient;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

/**
 * Shares capes, cosmetics, figures and ranks between nearby Lethal Client
 * users through the server.
 *
 * Your client sends the players in your tab list and the hash of the cape
 * you wear; the server answers with which of them are Lethal Client users
 * and what they wear. Capes are uploaded as PNG files identified by their
 * SHA-256, downloaded, checked against that hash and registered as a texture.
 */
public final class CapeSync {
    /**
     * Private, so the class is used only through its static members.
     */
    private CapeSync() {
    }

    /**
     * Decides whether to ask License for a refresh. It asks at once when your cape or a setting
     * changed, as a burst with three follow-ups when the tab list gained a player, or when the
     * earliest pending follow-up falls due.
     */
    public static void onClientTick(Minecraft mc) {
        // Load the users remembered from earlier sessions once
        if (!initialized) {
            // Set before loading, so a failing or partial load is not retried on every tick.
            initialized = true;
            loadSavedUsers();
        }

        // The pre-increment makes the first call see 1 and do its work, then every 20th tick after
        // it: 1, 21, 41 and so on.
        if (++tickCount % 20 != 1) {
            return;
        }

        // Spot a change worth refreshing for
        boolean changed = false;

        // Who is in your tab list right now, your own account left out
        List<String> uuids = new ArrayList<>();
        ClientPacketListener connection = mc.getConnection();
        if (connection != null) {
            UUID self = mc.getUser().getProfileId();
            for (PlayerInfo info : connection.getOnlinePlayers()) {
                UUID id = info.getProfile().id();
                // Capped at maxNearby, so with 350 players listed only the first 300 in iteration
                // order are sent.
                if (id != null && !id.equals(self) && uuids.size() < maxNearby) {
                    uuids.add(id.toString());
                }
            }
        }
        // A new face in your tab list means the next check should come
        // quickly
        if (!Set.copyOf(nearbyUuids).containsAll(uuids)) {
            lastNearbyChange = System.currentTimeMillis();
        }
        // Replaced with an immutable copy, so threads reading the volatile field never see a list
        // while it is being built.
        nearbyUuids = List.copyOf(uuids);

        // You have a rank, or at least one nearby player is a known Lethal Client user
        boolean any = License.getRank() > 0;
        // The loop is skipped when you hold a rank and stops at the first known user.
        for (int i = 0; !any && i < uuids.size(); i++) {
            if (capeHashes.containsKey(UUID.fromString(uuids.get(i)))) {
                any = true;
            }
        }
        anyNearby = any;

        // Work out which cape you wear: an animated one by its name,
        // otherwise the hash of the selected cape file
        String animated = CapeManager.getEquippedName();
        CapeManager.CapeEntry cape =
                animated != null ? null : CapeManager.getSelectedCape();
        Path file = cape == null ? null : CapeManager.capesDir.resolve(cape.fileName());
        try {
            if (animated != null) {
                // Animated capes are identified by name and never uploaded
                changed |= !animated.equals(capeHash) && capeChecked;
                capeHash = animated;
                capeFile = null;
            } else if (file == null) {
                // Dropping to no cape counts as a change only when a cape was set before.
                changed |= !capeHash.isEmpty();
                capeHash = "";
                capeFile = null;
            } else {
                long modified = Files.getLastModifiedTime(file).toMillis();
                // The file is re-read and rehashed only when its path or modified time differs
                // from the last pass, so an unchanged cape costs one metadata read.
                if (!file.equals(capeFile) || modified != capeModified) {
                    // True only on the first sighting of a file cape. That cape is being
                    // discovered rather than changed, so it is not uploaded here; the server's
                    // needCape reply triggers that upload instead.
                    boolean firstLook = capeFile == null && !capeChecked;
                    byte[] bytes = Files.readAllBytes(file);
                    String hash = sha256Hex(bytes);
                    // A different cape is a change even when its upload is skipped as already sent.
                    changed |= !firstLook && !hash.equals(capeHash);
                    capeHash = hash;
                    capeFile = file;
                    capeModified = modified;
                    if (!firstLook && License.isActive() && License.getServerUrl() != null) {
                        // The cape file changed while you are in game: share it right away
                        uploadCape(License.getServerUrl(), License.getLicenseKey());
                    }
                }
            }
        } catch (Exception e) {
            // Any read or hash failure leaves you treated as wearing no cape until a later pass
            // reads the file.
            capeHash = "";
            capeFile = null;
        }
        // Set after the first pass whichever branch ran, so later differences count as real
        // changes.
        capeChecked = true;

        // Anything you wear, or your figure, changing warrants a check
        if (lastCosmetics != null && !lastCosmetics.equals(ClientSettings.cosmetics)) {
            changed = true;
        }
        lastCosmetics = ClientSettings.cosmetics;
        if (lastSticker != null && !lastSticker.equals(ClientSettings.sticker)) {
            changed = true;
        }
        lastSticker = ClientSettings.sticker;
        String figNow = ClientSettings.figure;
        if (lastFigure != null && !lastFigure.equals(figNow)) {
            changed = true;
        }
        lastFigure = figNow;
        // Only one branch runs per pass, so a settings change takes priority over a new-player
        // burst, and a burst over a due follow-up.
        if (changed) {
            License.refreshIfStale(1500);
        } else if (lastNearbyChange > lastBurst
                && System.currentTimeMillis() - lastBurst > 4000
                && License.refreshIfStale(1000)) {
            // A new player appeared in your tab list: check now and
            // schedule follow-up checks
            lastBurst = System.currentTimeMillis();
            // A new burst replaces any follow-ups still pending from an earlier one; a burst at
            // t=10000 schedules 13000, 17000 and 25000.
            pendingChecks.clear();
            long now = lastBurst;
            pendingChecks.add(now + 3000);
            pendingChecks.add(now + 7000);
            pendingChecks.add(now + 15000);
        } else if (!pendingChecks.isEmpty() && System.currentTimeMillis() >= pendingChecks.peekFirst()
                && License.refreshIfStale(3000)) {
            // A follow-up check is due
            pendingChecks.pollFirst();
        }
    }

    /** True when at least one nearby player is a known Lethal Client user. */
    static boolean hasNearbyCapeUser() {
        // Unlike anyNearby, this ignores your own rank and reads the current list directly.
        for (String id : nearbyUuids) {
            if (capeHashes.containsKey(UUID.fromString(id))) {
                return true;
            }
        }
        return false;
    }

    // ---- transport ----

    /** Who is nearby and what you wear, added to the server request body. */
    static void fillSyncBody(JsonObject body) {
        body.addProperty("uuid", Minecraft.getInstance().getUser().getProfileId().toString());
        body.addProperty("cape", capeHash);
        body.addProperty("cos", CosmeticCatalog.getWornSpec());
        body.addProperty("fig", ClientSettings.figure);
        JsonArray arr = new JsonArray();
        List<String> list = nearbyUuids;
        for (String id : list) {
            arr.add(id);
        }
        body.add("nearby", arr);
        // Records exactly what was sent, so applyServerResponse updates those players even if
        // nearbyUuids changes while the request is in flight.
        lastSentNearby = list;
    }

    /** Reads the confirmed capes back, then puts the shared cape for your picked one up if needed. */
    static void applyServerResponse(JsonObject outer, String server, String key) {
        // Set first, so describeOnline shows the time even for a reply without players.
        lastCheck = System.currentTimeMillis();

        // needCape false means the server already has this hash, so it is marked shared without an
        // upload.
        if (outer.has("needCape") && !outer.get("needCape").getAsBoolean() && !capeHash.isEmpty()) {
            sharedCapes.add(capeHash);
        }

        // When players is missing or not an object, the whole player update is skipped and the
        // maps keep their contents.
        if (outer.has("players") && outer.get("players").isJsonObject()) {
            Map<UUID, String> next = new HashMap<>();
            for (Map.Entry<String, JsonElement> e : outer.getAsJsonObject("players").entrySet()) {
                try {
                    // A JSON null becomes "": the player is known, so hasCape is true, but
                    // getCapeTexture returns null for them.
                    next.put(UUID.fromString(e.getKey()),
                            e.getValue().isJsonNull() ? "" : e.getValue().getAsString());
                } catch (IllegalArgumentException ignored) {
                    // not a proper UUID, skip it
                }
            }
            // Each side map is parsed leniently, so a bad entry loses only itself and not the
            // whole reply.
            Map<UUID, String> cos = new HashMap<>();
            if (outer.has("cosmetics") && outer.get("cosmetics").isJsonObject()) {
                for (Map.Entry<String, JsonElement> e : outer.getAsJsonObject("cosmetics").entrySet()) {
                    try {
                        cos.put(UUID.fromString(e.getKey()), e.getValue().getAsString());
                    } catch (RuntimeException ignored) {
                        // bad key, or not a text value
                    }
                }
            }
            Map<UUID, String> fig = new HashMap<>();
            if (outer.has("figures") && outer.get("figures").isJsonObject()) {
                for (Map.Entry<String, JsonElement> e : outer.getAsJsonObject("figures").entrySet()) {
                    try {
                        fig.put(UUID.fromString(e.getKey()), e.getValue().getAsString());
                    } catch (RuntimeException ignored) {
                        // bad key, or not a text value
                    }
                }
            }
            Map<UUID, Integer> rn = new HashMap<>();
            if (outer.has("ranks") && outer.get("ranks").isJsonObject()) {
                for (Map.Entry<String, JsonElement> e : outer.getAsJsonObject("ranks").entrySet()) {
                    try {
                        rn.put(UUID.fromString(e.getKey()), RankBadges.rankToIndex(e.getValue().getAsString()));
                    } catch (RuntimeException ignored) {
                        // bad key or value
                    }
                }
            }
            Map<UUID, Integer> secondary = new HashMap<>();
            if (outer.has("ranks2") && outer.get("ranks2").isJsonObject()) {
                for (Map.Entry<String, JsonElement> e : outer.getAsJsonObject("ranks2").entrySet()) {
                    try {
                        secondary.put(UUID.fromString(e.getKey()), RankBadges.rankToIndex(e.getValue().getAsString()));
                    } catch (RuntimeException ignored) {
                        // bad key or value
                    }
                }
            }
            // Players sent last time but missing from the answer are dropped
            boolean changed = false;
            // Only players in lastSentNearby are touched; entries for everyone else, including
            // those loaded from disk, stay as they were.
            for (String id : lastSentNearby) {
                UUID uuid = UUID.fromString(id);
                String cape = next.get(uuid);
                // remove and put both return the old value, so one call updates the map and gives
                // the change test its input. If "abc" was stored and the reply says "abc", nothing
                // changed; if the reply omits the player, remove returns "abc" and a change is
                // counted.
                String before = cape == null ? capeHashes.remove(uuid) : capeHashes.put(uuid, cape);
                changed |= cape == null ? before != null : !cape.equals(before);

                // Cosmetics only count for players with a cape
                String c = cape == null ? null : cos.get(uuid);
                // An empty string is treated as absent: it is removed rather than stored and
                // compared as null, so going from missing to "" is not a change.
                String cBefore = c == null || c.isEmpty()
                        ? cosmetics.remove(uuid) : cosmetics.put(uuid, c);
                changed |= !Objects.equals(cBefore, c == null || c.isEmpty() ? null : c);

                // So do figures
                String f = cape == null ? null : fig.get(uuid);
                String fBefore = f == null || f.isEmpty() ? figures.remove(uuid) : figures.put(uuid, f);
                changed |= !Objects.equals(fBefore, f == null || f.isEmpty() ? null : f);

                // And ranks
                Integer r = cape == null ? null : rn.get(uuid);
                // Rank 0 means none and is removed, which matches getRank's default of 0.
                Integer rBefore = r == null || r == 0 ? ranks.remove(uuid) : ranks.put(uuid, r);
                changed |= !Objects.equals(rBefore, r == null || r == 0 ? null : r);
                // The secondary rank is not saved, so it does not count as a change
                r = cape == null ? null : secondary.get(uuid);
                if (r == null || r == 0) {
                    secondaryRanks.remove(uuid);
                } else {
                    secondaryRanks.put(uuid, r);
                }
            }
            // A single save covers every player that changed in this reply.
            if (changed) {
                saveUsers();
            }
        }

        // Uploads after the maps are updated. uploadCape does nothing for an animated cape or no
        // cape, since capeFile is then null.
        if (outer.has("needCape") && outer.get("needCape").getAsBoolean()) {
            uploadCape(server, key);
        }
    }

    /** One line saying who is running Lethal Client and that your cape is shared. */
    public static String describeOnline() {
        // -1 marks never checked. The division truncates, so 2500 ms shows as 2s.
        long ago = lastCheck == 0 ? -1 : (System.currentTimeMillis() - lastCheck) / 1000;
        // Shows "sharing" until a needCape false reply or a successful upload puts the hash in
        // sharedCapes.
        String cape = capeHash.isEmpty() ? "no cape picked"
                : sharedCapes.contains(capeHash) ? "your cape is shared" : "sharing your cape...";
        long online = nearbyUuids.stream()
                .filter(id -> capeHashes.containsKey(UUID.fromString(id)))
                .count();
        // With 2 known users among 5 players, this reads as 2 users online with you (of 5
        // players), then the cape state and the check age, with each part separated by a middle
        // dot.
        return online + " Lethal Client " + (online == 1 ? "user" : "users") + " online with you (of "
                + nearbyUuids.size() + " players) \u00b7 " + cape
                + (ago < 0 ? " \u00b7 not checked yet" : " \u00b7 checked " + ago + "s ago");
    }

    /** The cosmetics a player's client is wearing, or "" for none. */
    public static String getCosmetic(UUID id) {
        return cosmetics.getOrDefault(id, "");
    }

    /** Their whole-body figure, or "" when they have none. */
    public static String getFigure(UUID id) {
        return figures.getOrDefault(id, "");
    }

    /** What rank a player's account is known to hold, or 0 if unknown. */
    public static int getRank(UUID id) {
        return ranks.getOrDefault(id, 0);
    }

    /** What secondary rank a player's account holds, or 0 if none. */
    public static int getSecondaryRank(UUID id) {
        return secondaryRanks.getOrDefault(id, 0);
    }

    /** True when you have a rank or a known Lethal Client user is nearby. */
    public static boolean isAnyNearby() {
        return anyNearby;
    }

    /** True when this player is a known Lethal Client user. */
    public static boolean hasCape(UUID id) {
        return capeHashes.containsKey(id);
    }

    /** The player's cape texture, or null when they have no confirmed one. */
    public static Identifier getCapeTexture(UUID id, String server) {
        // Animated-cape names share this map with file hashes, so the name is checked first below.
        String sha = capeHashes.get(id);
        if (sha == null || sha.isEmpty()) {
            return null;
        }
        // Animated capes come from AnimatedCapes, not from the server
        if (AnimatedCapes.isAnimated(sha)) {
            return AnimatedCapes.getCapeTexture(sha);
        }
        Identifier tex = textures.get(sha);
        // The add succeeds only for a hash not already pending or fetched, so repeated calls start
        // just one download. Callers get null until the texture is registered, and with a null
        // server nothing is fetched.
        if (tex == null && server != null && loadingCapes.add(sha)) {
            fetchCapeTexture(sha, server);
        }
        return tex;
    }

    /////////////////
    // Privates;  //
    ///////////////

    /** Most tab list players sent to the server in one check. */
    private static final int maxNearby = 300;

    // Known users are remembered across restarts
    private static final Path usersFile = FabricLoader.getInstance().getConfigDir()
            .resolve("tornevan-users.properties");
    /**
     * Caps how many entries saveUsers writes; which entries are kept follows the map's iteration
     * order, not recency.
     */
    private static final int maxSaved = 3000;
    /** Whether the saved users have been loaded. */
    private static boolean initialized;

    /**
     * These volatile fields are replaced as a whole rather than changed in place, so readers on
     * other threads see either the old value or the new one.
     */
    private static volatile List<String> nearbyUuids = List.of();
    /** The nearby list sent with the last request. */
    private static volatile List<String> lastSentNearby = List.of();
    private static volatile boolean anyNearby;
    private static volatile String capeHash = "";
    private static volatile Path capeFile;
    /**
     * Paired with capeFile so that edits to the same file are noticed.
     */
    private static long capeModified;
    private static int tickCount;
    /** Whether the cape has been checked once, so the first look is not mistaken for a change. */
    private static boolean capeChecked;
    /**
     * Starts at 0, so the first player to join passes the 4-second gap check at once.
     */
    private static long lastBurst;
    /** When your nearby set last grew, so discovering users triggers a check. */
    private static long lastNearbyChange;
    /** Follow-up check times pending, at +3/+7/+15s after a new player appears. */
    private static final Deque<Long> pendingChecks = new ArrayDeque<>();

    /**
     * One client is shared by uploads and downloads; each request sets its own overall timeout on
     * top of this connect timeout.
     */
    private static final HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .build();

    /**
     * The keys are the set of known users; the value is a cape hash, an animated-cape name, or ""
     * for no cape.
     */
    private static final Map<UUID, String> capeHashes = new ConcurrentHashMap<>();
    private static final Map<UUID, Integer> ranks = new ConcurrentHashMap<>();
    private static final Map<UUID, Integer> secondaryRanks = new ConcurrentHashMap<>();
    private static final Map<UUID, String> cosmetics = new ConcurrentHashMap<>();
    private static final Map<UUID, String> figures = new ConcurrentHashMap<>();
    // Last values of the cosmetics, sticker and figure settings, so a change
    // is answered with a fresh server check
    private static String lastCosmetics;
    private static String lastSticker;
    private static String lastFigure;
    /**
     * Hash to registered texture, filled only on the client thread after a verified download.
     */
    private static final Map<String, Identifier> textures = new ConcurrentHashMap<>();
    /**
     * Hashes with a download pending or finished; a failed or mismatched download is removed so a
     * later call retries.
     */
    private static final Set<String> loadingCapes = ConcurrentHashMap.newKeySet();
    /**
     * Hashes with an upload in flight or accepted, so each cape is uploaded at most once per
     * session unless the upload fails.
     */
    private static final Set<String> uploadingCapes = ConcurrentHashMap.newKeySet();
    /**
     * Hashes the server is known to hold, used only for describeOnline's wording.
     */
    private static final Set<String> sharedCapes = ConcurrentHashMap.newKeySet();

    private static volatile long lastCheck;

    /**
     * Each key is a UUID and each value reads hash|rank|cosmetics. The -1 split keeps trailing
     * empty fields, so "abc|0|" gives cape abc, skips rank 0 and skips the empty cosmetics. A bad
     * UUID or rank number throws IllegalArgumentException and skips only that line.
     */
    private static void loadSavedUsers() {
        if (!Files.exists(usersFile)) {
            return;
        }
        Properties p = new Properties();
        try (BufferedReader r = Files.newBufferedReader(usersFile)) {
            p.load(r);
            for (String name : p.stringPropertyNames()) {
                try {
                    String[] f = p.getProperty(name, "").split("\\|", -1);
                    UUID uuid = UUID.fromString(name);
                    // Stored even when the hash is empty, so the player still counts as a known
                    // user.
                    capeHashes.put(uuid, f[0]);
                    if (f.length > 1 && !f[1].isEmpty()) {
                        int rank = Integer.parseInt(f[1]);
                        if (rank > 0) ranks.put(uuid, rank);
                    }
                    if (f.length > 2 && !f[2].isEmpty()) {
                        cosmetics.put(uuid, f[2]);
                    }
                } catch (IllegalArgumentException ignored) {
                    // a bad line, skip it
                }
            }
        } catch (Exception e) {
            TorneVanClient.LOGGER.warn("Could not read {}", usersFile, e);
        }
    }

    /**
     * Synchronized so two saves never write the file at once. It writes the same format
     * loadSavedUsers reads; figures and secondary ranks are left out.
     */
    private static synchronized void saveUsers() {
        Properties p = new Properties();
        capeHashes.entrySet().stream().limit(maxSaved).forEach(e -> {
            int r = ranks.getOrDefault(e.getKey(), 0);
            String cos = cosmetics.getOrDefault(e.getKey(), "");
            p.setProperty(e.getKey().toString(), e.getValue() + "|" + r + "|" + cos);
        });
        // Opening the writer replaces the whole file.
        try (BufferedWriter w = Files.newBufferedWriter(usersFile)) {
            p.store(w, "Lethal Client users seen with you, so their badge shows straight away");
        } catch (Exception e) {
            TorneVanClient.LOGGER.warn("Could not save {}", usersFile, e);
        }
    }

    private static void fetchCapeTexture(String sha, String server) {
        // The cape is requested by its hash.
        HttpRequest req = HttpRequest.newBuilder(URI.create(server + "/api/cape/" + sha))
                .timeout(Duration.ofSeconds(30))
                .GET()
                .build();
        httpClient.sendAsync(req, HttpResponse.BodyHandlers.ofByteArray())
                .thenAccept(response -> {
                    byte[] png = response.body();
                    // Check it really is the cape it claims to be before
                    // trusting it onto another player
                    if (response.statusCode() != 200 || !sha256Hex(png).equals(sha)) {
                        loadingCapes.remove(sha);
                        return;
                    }
                    // Texture registration is handed to the client thread through execute. If
                    // decoding fails there, the hash stays in loadingCapes and is not fetched
                    // again this session.
                    Minecraft.getInstance().execute(() -> {
                        try {
                            NativeImage image = NativeImage.read(png);
                            Identifier id = Identifier.fromNamespaceAndPath("tornevan",
                                    "shared_capes/" + sha);
                            Minecraft.getInstance().getTextureManager().register(id,
                                    new DynamicTexture(() -> "Lethal Client shared cape " + sha, image));
                            textures.put(sha, id);
                        } catch (Exception e) {
                            TorneVanClient.LOGGER.warn("Could not load a shared cape", e);
                        }
                    });
                })
                .exceptionally(e -> {
                    loadingCapes.remove(sha);
                    return null;
                });
    }

    private static void uploadCape(String server, String key) {
        // The volatile fields are read once, so the checks and the upload below use the same
        // values.
        Path file = capeFile;
        String sha = capeHash;
        if (file == null || sha.isEmpty() || !uploadingCapes.add(sha)) {
            return;
        }
        try {
            byte[] png = Files.readAllBytes(file);
            HttpRequest req = HttpRequest.newBuilder(URI.create(server + "/api/cape"))
                    .timeout(Duration.ofSeconds(60))
                    .header("Content-Type", "image/png")
                    .header("x-key", key)
                    .header("x-hwid", InstallId.getInstallId())
                    .POST(HttpRequest.BodyPublishers.ofByteArray(png))
                    .build();
            httpClient.sendAsync(req, HttpResponse.BodyHandlers.discarding())
                    .whenComplete((r, e) -> {
                        // A transport error leaves r null, which is why e is tested first. On
                        // success, refreshIfStale(0) asks for an immediate check.
                        if (e == null && r.statusCode() == 200) {
                            sharedCapes.add(sha);
                            // Check straight away so nearby people get the
                            // cape without having to wait out the normal
                            // check interval
                            License.refreshIfStale(0);
                        } else {
                            // Removed on failure so a later needCape reply can try the upload
                            // again.
                            uploadingCapes.remove(sha);
                        }
                    });
        } catch (Exception e) {
            uploadingCapes.remove(sha);
        }
    }

    private static String sha256Hex(byte[] bytes) {
        try {
            // Gives 64 lowercase hex characters. Every Java platform must provide SHA-256, so the
            // wrapped exception exists only to satisfy the checked signature.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
