/*
 * Tracks whether the player's license key is accepted by a license server and exposes that state
 * to the rest of the client through static getters. activateKey posts the key, the install id, a
 * fresh nonce and build details on a single background thread. It accepts only replies whose
 * Ed25519 signature checks against the embedded public key and whose key, install id and nonce
 * match the request, and from those it updates the shared status, token, ranks and owned products.
 * The signed envelope of an active reply is saved as a token so that loadLicense can restore
 * ACTIVE at startup, without the network, while that token's validity window holds. After the
 * first active or outdated reply, a once-a-second tick re-verifies the key at an interval that
 * depends on state.
 */
package com.tornevan.hud;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tornevan.TorneVanClient;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Signature;
import java.util.Base64;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;

public final class License {
    /** Public copy of the Ed25519 server key used for license signatures. */
    private static final String publicKeyBase64 = "MCowBQYDK2VwAyEA/heURKbfdnk9D0TdZtnFV3Kz8zTXtH8rGeJPzhMpyXQ=";

    public static final String modVersion;

    /**
     * Sent as the "mc" field of every verify request.
     */
    public static final String gameVersion = "26.2";

    public enum LicenseStatus { NONE, CHECKING, ACTIVE, INVALID, REVOKED, EXPIRED, IN_USE, OFFLINE, NOT_SET_UP, OUTDATED }

    private static final java.nio.file.Path licenseFile =
        FabricLoader.getInstance().getConfigDir().resolve("tornevan-license.properties");

    private static final boolean offlineGraceEnabled = true;

    // Automatically re-check this license once a minute.
    private static final boolean autoRefreshEnabled = true;
    private static final long normalRefreshSeconds = 60;
	    // While the license is outdated, poll every fifteen seconds.
	    private static final long outdatedRefreshSeconds = 15;
	    // Re-check every two seconds while CapeSync reports a nearby cape user.
	    private static final long fastRefreshSeconds = 2;
	    /**
	     * Time in milliseconds of the last verify that was claimed, or zero before the first one.
	     * Both the scheduled tick and refreshIfStale read it to space out their requests.
	     */
	    private static volatile long lastCheckMs;

    private static final java.net.http.HttpClient http = java.net.http.HttpClient.newBuilder()
        .connectTimeout(java.time.Duration.ofSeconds(8))
        .build();
    /**
     * One daemon thread runs the verify requests, the refresh tick and update downloads. Because
     * of that, requests run one at a time and never keep the JVM alive.
     */
    private static final java.util.concurrent.ScheduledExecutorService scheduler =
        Executors.newSingleThreadScheduledExecutor(task -> {
            Thread thread = new Thread(task, "Lethal Client license");
            thread.setDaemon(true);
            return thread;
        });

    /**
     * Volatile because the game thread reads it while the scheduler thread's replies write it.
     */
    private static volatile LicenseStatus status = LicenseStatus.NONE;
    private static volatile String statusMessage = "";
    private static volatile long expiresAt;

    private static String licenseKey = "";
    /**
     * The raw signed envelope from the last active reply. verifyCachedLicense re-checks it at
     * startup and when the server cannot be reached.
     */
    private static String token = "";
    private static boolean introSeen;
    private static String serverUrl;
    /**
     * Guards startBackgroundRefresh so that the tick is scheduled at most once per run.
     */
    private static boolean refreshStarted;
    // Set when a previously active or outdated license comes back rejected.
    private static volatile boolean licenseLost;
    // The server's maintenance flag: while true isUsable() is false.
    private static volatile boolean maintenance;
    // Minimum version the server asked for in an outdated reply.
    private static volatile String requiredVersion = "";
    // Rank indices received from the verify reply.
    private static volatile int rank, rank2;
    // Products the server lists as owned, rebuilt on each active or outdated verify.
    private static volatile java.util.Set<String> ownedProducts = java.util.Set.of();

    private License() {
    }

	public static boolean isEnabled() {
		return true;
	}

    public static boolean isActive() { return status == LicenseStatus.ACTIVE; }

	public static boolean isUsable() { return isActive() && !maintenance; }

	// Stricter than isUsable: the server has also confirmed the key this session.
	public static boolean isVerifiedUsable() { return isUsable() && serverVerified; }

	/**
	 * Set only by a completed verify, never by loadLicense, so isVerifiedUsable stays false after
	 * startup until a request succeeds.
	 */
	private static volatile boolean serverVerified;

	// True while the key is active, outdated, being checked or offline.
	public static boolean isUsableState() {
		// CHECKING and OFFLINE count as usable, which lets refreshIfStale keep re-verifying while
		// a check is pending or the server is unreachable.
		return switch (status) {
			case ACTIVE, OUTDATED -> true;
			case CHECKING, OFFLINE -> true;
			default -> false;
		};
	}

	public static String getServerUrl() { return serverUrl; }
	public static boolean isOutdated() { return status == LicenseStatus.OUTDATED; }
	public static int getRank() { return rank; }
	public static int getRank2() { return rank2; }
	public static String getRequiredVersion() { return requiredVersion; }
	public static boolean isMaintenance() { return maintenance; }

    public static LicenseStatus getStatus() { return status; }
    public static String getStatusMessage() { return statusMessage; }
    public static String getLicenseKey() { return licenseKey; }
    public static long getExpiresAt() { return expiresAt; }
    public static boolean isIntroSeen() { return introSeen; }

    public static void markIntroSeen() {
        introSeen = true;
        saveLicense();
    }

    /**
     * Read and reset in one step, so each loss is reported to one caller only.
     */
    public static boolean consumeLicenseLost() {
        boolean lost = licenseLost;
        licenseLost = false;
        return lost;
    }

    /**
     * Must run before any activateKey call, because a null serverUrl makes activateKey report
     * NOT_SET_UP. If the file cannot be read, the properties stay empty and the key becomes "".
     */
    public static void loadLicense() {
        serverUrl = resolveServerUrl();
        Updater.initialize();
        if (Files.exists(licenseFile)) {
            Properties properties = new Properties();
            try (BufferedReader reader = Files.newBufferedReader(licenseFile)) {
                properties.load(reader);
            } catch (IOException exception) {
                TorneVanClient.LOGGER.warn("Could not read {}", licenseFile, exception);
            }
            licenseKey = properties.getProperty("key", "");
	        token = properties.getProperty("token", "");
            introSeen = Boolean.parseBoolean(properties.getProperty("introSeen", "false"));
        }
        // ACTIVE is restored only from a saved token that still passes verifyCachedLicense;
        // otherwise the status stays NONE until a verify completes.
        if (!licenseKey.isEmpty() && verifyCachedLicense()) {
            setStatus(LicenseStatus.ACTIVE, "License active.");
        }
    }

    private static void saveLicense() {
        Properties properties = new Properties();
        properties.setProperty("key", licenseKey);
        properties.setProperty("token", token);
        properties.setProperty("introSeen", Boolean.toString(introSeen));
        try {
            Files.createDirectories(licenseFile.getParent());
            try (BufferedWriter writer = Files.newBufferedWriter(licenseFile)) {
                properties.store(writer, "Lethal Client license");
            }
        } catch (IOException exception) {
            TorneVanClient.LOGGER.warn("Could not save {}", licenseFile, exception);
        }
    }

    /** Verifies using the current player's profile id (or name) as the key. */
    public static CompletableFuture<LicenseResult> activateCurrentUser() {
        return activateKey(currentUserId());
    }

    /**
     * Uses the profile UUID as text if it is available, then the user name, and "FREE" only when
     * both are missing or fail.
     */
    private static String currentUserId() {
        try {
            UUID id = Minecraft.getInstance().getUser().getProfileId();
            if (id != null) return id.toString();
        } catch (Exception ignored) {
        }
        String name = "";
        try {
            name = Minecraft.getInstance().getUser().getName();
        } catch (Exception ignored) {
        }
        return name.isEmpty() ? "FREE" : name;
    }

    public static synchronized CompletableFuture<LicenseResult> activateKey(String newLicenseKey) {
        // Keys are trimmed and upper-cased, so " abc-1 " and "ABC-1" are the same key and compare
        // equal to the stored one.
        String key = newLicenseKey.trim().toUpperCase();
        if (key.isEmpty()) {
			return CompletableFuture.completedFuture(new LicenseResult(LicenseStatus.INVALID, "Enter your license key."));
        }
        if (serverUrl == null) {
            LicenseResult notConfigured = new LicenseResult(LicenseStatus.NOT_SET_UP,
                "The license server has not been set up yet.");
            // The status is only overwritten when the license is not active, so a setup failure
            // never demotes a working license.
            if (!isActive()) setStatus(notConfigured.getStatus(), notConfigured.getMessage());
            return CompletableFuture.completedFuture(notConfigured);
        }
        // Decides whether a failed reply may change state: while a license is active, a failure
        // for a different key is returned to the caller but leaves the active license intact.
        boolean sameLicense = key.equals(licenseKey);
        // Taken before CHECKING replaces an OUTDATED status, so a loss after OUTDATED is seen.
        boolean wasOutdated = isOutdated();
        if (!isActive()) setStatus(LicenseStatus.CHECKING, "Checking your key...");

        // The request runs on the scheduler thread. The reply is applied while holding the
        // License.class lock, the same lock that activateKey and clearLicense hold, so applying it
        // cannot interleave with a clear.
        return CompletableFuture.supplyAsync(() -> requestVerification(key), scheduler).thenApply(reply -> {
            synchronized (License.class) {
                boolean wasActive = isActive();
                if (reply.isActive()) {
                    // Set only when no check has happened yet, so a manual first activation counts
                    // as the first check for the refresh tick.
                    if (lastCheckMs == 0) lastCheckMs = System.currentTimeMillis();
                    licenseKey = key;
                    token = reply.getToken();
                    expiresAt = reply.getExpiresAt();
                    saveLicense();
                    setStatus(LicenseStatus.ACTIVE, reply.getMessage());
                    serverVerified = true;
                    maintenance = reply.isMaintenance();
                    startBackgroundRefresh();
                } else if (sameLicense || !wasActive) {
                    // OFFLINE covers both an unreachable server and a bad or mismatched answer.
                    // For the same key, a saved token still inside its window keeps the license
                    // active.
                    if (reply.getStatus() == LicenseStatus.OFFLINE) {
                        if (sameLicense && verifyCachedLicense()) {
                            setStatus(LicenseStatus.ACTIVE, "License active (offline).");
                            serverVerified = true;
                            return new LicenseResult(LicenseStatus.ACTIVE, "License active (offline).");
                        }
                        setStatus(LicenseStatus.OFFLINE, reply.getMessage());
                    } else {
						// A rejection clears the cached token; an outdated reply keeps it.
                        if (sameLicense && reply.getStatus() != LicenseStatus.OUTDATED) {
                            token = "";
                            saveLicense();
                        }
                        setStatus(reply.getStatus(), reply.getMessage());
                        serverVerified = false;
                        if (reply.getStatus() == LicenseStatus.OUTDATED) {
							// Keep polling the same key while outdated.
                            licenseKey = key;
                            saveLicense();
                            startBackgroundRefresh();
                        }
                        // For example, ACTIVE followed by REVOKED raises the flag, and OUTDATED
                        // followed by EXPIRED raises it too, while OUTDATED followed by OUTDATED
                        // does not. The offline branch never reaches this point.
                        if (wasActive || (wasOutdated && reply.getStatus() != LicenseStatus.OUTDATED)) {
                            licenseLost = true;
                        }
                    }
                }
                return new LicenseResult(reply.getStatus(), reply.getMessage());
            }
        });
    }

	/**
	 * With the key emptied, the scheduled tick stops sending requests, although the tick itself
	 * keeps running.
	 */
	public static synchronized void clearLicense() {
		serverVerified = false;
		licenseKey = "";
		token = "";
        saveLicense();
        setStatus(LicenseStatus.NONE, "");
    }

    private static void startBackgroundRefresh() {
        if (refreshStarted || !autoRefreshEnabled) return;
        refreshStarted = true;
        scheduleRefresh();
    }

    private static void scheduleRefresh() {
        // The task ticks every second and only sends a request once the chosen interval has
        // passed. For example, when the license is outdated and no cape user is nearby, the
        // interval is 15000 ms.
        scheduler.scheduleWithFixedDelay(() -> {
    	        // Re-check fast while a cape user is nearby, every fifteen seconds while
    	        // outdated, and once a minute otherwise.
    	        long interval = (CapeSync.hasNearbyCapeUser()
    	                ? fastRefreshSeconds
    	                : (status == LicenseStatus.OUTDATED ? outdatedRefreshSeconds : normalRefreshSeconds)) * 1000L;
    	        // Polling pauses in NONE, INVALID, REVOKED and the other non-listed states until a
    	        // manual activation changes the status. lastCheckMs is claimed before the
    	        // asynchronous call so that later ticks do not stack requests.
    	        if (!licenseKey.isEmpty() && (status == LicenseStatus.ACTIVE || status == LicenseStatus.OFFLINE || status == LicenseStatus.OUTDATED) && System.currentTimeMillis() - lastCheckMs >= interval) {
	                lastCheckMs = System.currentTimeMillis();
	                activateKey(licenseKey);
	            }
        }, 1, 1, java.util.concurrent.TimeUnit.SECONDS);
    }

    /**
     * Re-verifies the cached license if it is {@code minGapMs} stale, at most once per
     * call. No-op if there is no usable license or the last check is recent enough.
     */
    public static boolean refreshIfStale(long minGapMs) {
        long now = System.currentTimeMillis();
        // For example, with minGapMs of 30000 and a last check 20 seconds ago, this returns false
        // and sends nothing.
        if (licenseKey.isEmpty() || !isUsableState() || now - lastCheckMs <= minGapMs) return false;
        lastCheckMs = now; // claim it now so repeated calls do not stack refreshes
        activateKey(licenseKey);
        return true;
    }

    /** SHA-256 of the running mod jar, reported to the server. Computed once. */
    private static volatile String buildHash;

    /**
     * Hashes the first regular-file path of the mod's origin. When every origin path is a
     * directory, or anything throws, the result is "" and that empty value is cached, so it is
     * never computed again.
     */
    private static String computeBuildHash() {
        String cached = buildHash;
        if (cached != null) return cached;
        String result = "";
        try {
            var origin = net.fabricmc.loader.api.FabricLoader.getInstance().getModContainer("tornevan")
                    .map(c -> c.getOrigin());
            if (origin.isPresent()) {
                for (java.nio.file.Path path : origin.get().getPaths()) {
                    if (!java.nio.file.Files.isRegularFile(path)) continue;
                    byte[] digest = java.security.MessageDigest.getInstance("SHA-256")
                            .digest(java.nio.file.Files.readAllBytes(path));
                    result = java.util.HexFormat.of().formatHex(digest);
                    break;
                }
            }
        } catch (Throwable ignored) {
            // Best effort only.
        }
        buildHash = result;
        return result;
    }

    private static final java.security.SecureRandom random = new java.security.SecureRandom();

    private static ServerReply requestVerification(String key) {
        // A fresh challenge for this exact request. The server's reply carries it
        // back inside the signed envelope, so a replayed answer cannot contain the
        // value we just generated.
        byte[] nonceBytes = new byte[16];
	        // Sixteen random bytes give a 32-character hex nonce that the signed payload must echo
	        // back.
	        random.nextBytes(nonceBytes);
        String nonce = java.util.HexFormat.of().formatHex(nonceBytes);
        com.google.gson.JsonObject body = new com.google.gson.JsonObject();

        body.addProperty("key", key);
        body.addProperty("keyless", true);
        body.addProperty("hwid", InstallId.getInstallId());
        body.addProperty("user", Minecraft.getInstance().getUser().getName());
        body.addProperty("nonce", nonce);
        body.addProperty("version", modVersion);
        body.addProperty("mc", gameVersion);
        body.addProperty("build", computeBuildHash());
        // Let CapeSync add its own fields to the request.
        CapeSync.fillSyncBody(body);

        final String raw;
        int statusCode;
        try {
            var req = java.net.http.HttpRequest.newBuilder(URI.create(serverUrl + "/api/verify"))
                    .timeout(java.time.Duration.ofSeconds(12))
                    .header("Content-Type", "application/json")
                    .POST(java.net.http.HttpRequest.BodyPublishers.ofString(body.toString()))
                    .build();
            var response = http.send(req, java.net.http.HttpResponse.BodyHandlers.ofString());
            raw = response.body();
            statusCode = response.statusCode();
        } catch (java.io.IOException exception) {
            // IOException, which includes connection and request timeouts, becomes OFFLINE, so
            // activateKey takes its offline branch and may fall back to the saved token.
            return new ServerReply(LicenseStatus.OFFLINE, "Can't reach the license server. Check your internet.", "", 0);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            return new ServerReply(LicenseStatus.OFFLINE, "Can't reach the license server.", "", 0);
        } catch (IllegalArgumentException exception) {
            // URI.create throws IllegalArgumentException when serverUrl is not a valid address.
            return new ServerReply(LicenseStatus.NOT_SET_UP, "The license server address is wrong.", "", 0);
        }

	        // Returns null on any parse or signature failure. A non-JSON error page therefore
	        // becomes OFFLINE below, whatever its HTTP status code.
	        com.google.gson.JsonObject data = verifySignedPayload(raw);
	        if (data == null || !key.equals(getField(data, "key")) || !InstallId.getInstallId().equals(getField(data, "hwid"))
	                || !nonce.equals(getField(data, "nonce"))) {
            // Unsigned or mismatched answers never grant or update access.
            TorneVanClient.LOGGER.warn("License server sent an unsigned or mismatched answer (HTTP {})", statusCode);
            return new ServerReply(LicenseStatus.OFFLINE, "The license server gave a bad answer. Try again later.", "", 0);
        }
	        String answerStatus = getField(data, "status");
	        if ("active".equals(answerStatus) || "outdated".equals(answerStatus)) {
		            // Ranks and owned products are written here, before activateKey decides
		            // anything, so they change even when the reply was for a key that activateKey
		            // will then ignore.
		            rank = RankBadges.rankToIndex(getField(data, "rank"));
		            rank2 = RankBadges.rankToIndex(getField(data, "rank2"));
	            // Rebuild the owned-products cache from this reply.
	            java.util.Set<String> pushed = java.util.concurrent.ConcurrentHashMap.newKeySet();
	            if (data.has("owned") && data.get("owned").isJsonArray()) {
	                for (com.google.gson.JsonElement el : data.getAsJsonArray("owned")) {
	                    // Elements that cannot be read as a string are skipped, so one bad entry
	                    // does not drop the whole list.
	                    try { pushed.add(el.getAsString()); } catch (RuntimeException ignored) { }
	                }
	            }
	            ownedProducts = pushed;
	        }

	        // Pass the full reply to CapeSync for active or outdated answers.
	        if ("active".equals(answerStatus) || "outdated".equals(answerStatus)) {
	            try {
	                // CapeSync receives the outer reply JSON, not the decoded payload; any failure
	                // here is only logged and does not affect the license result.
	                CapeSync.applyServerResponse(JsonParser.parseString(raw).getAsJsonObject(), serverUrl, key);
	            } catch (Exception e) {
	                TorneVanClient.LOGGER.warn("Could not read the player list", e);
	            }
	        }

                // Each verify either schedules the update download or clears the held flag.
	        String updateShaPresent = getField(data, "updateSha");
	        // The held flag is refreshed on every signed reply. A download is queued on the same
	        // single thread, so it runs only after this verify has finished.
	        Updater.setHeld(!updateShaPresent.isEmpty());
	        if (!updateShaPresent.isEmpty()) {
	            String updateSha = updateShaPresent;
            String updateVersion = getField(data, "updateVersion");
            scheduler.execute(() -> Updater.download(serverUrl, key, updateSha, updateVersion));
        }
	        String message = getField(data, "message");
	        // Only an active reply carries raw as its token, so a saved token is always a whole
	        // signed envelope. Unknown or missing status values fall through to INVALID.
	        return switch (getField(data, "status")) {
            case "active" -> new ServerReply(LicenseStatus.ACTIVE, message, raw,
                data.has("expires") ? data.get("expires").getAsLong() : 0,
                data.has("maintenance") && data.get("maintenance").getAsBoolean());
            case "revoked" -> new ServerReply(LicenseStatus.REVOKED, message, "", 0);
            case "expired" -> new ServerReply(LicenseStatus.EXPIRED, message, "", 0);
            case "hwid_mismatch" -> new ServerReply(LicenseStatus.IN_USE, message, "", 0);
            case "outdated" -> {
				// Part of the signed payload.
				requiredVersion = getField(data, "required");
                yield new ServerReply(LicenseStatus.OUTDATED, message, "", 0);
            }
            default -> new ServerReply(LicenseStatus.INVALID, message.isEmpty() ? "Invalid license key." : message, "", 0);
        };
    }

    /**
     * Sets expiresAt and the ranks from the token even when the time window check then fails. A
     * token without validUntil reads as zero and is always rejected.
     */
    private static boolean verifyCachedLicense() {
        com.google.gson.JsonObject envelope = verifySignedPayload(token);
		if (envelope == null || !"active".equals(getField(envelope, "status"))) return false;
        if (!licenseKey.equals(getField(envelope, "key")) || !InstallId.getInstallId().equals(getField(envelope, "hwid"))) return false;
        long now = System.currentTimeMillis();
        long issued = envelope.has("issued") ? envelope.get("issued").getAsLong() : 0;
        long validUntil = envelope.has("validUntil") ? envelope.get("validUntil").getAsLong() : 0;
        expiresAt = envelope.has("expires") ? envelope.get("expires").getAsLong() : 0;
	        rank = RankBadges.rankToIndex(getField(envelope, "rank"));
	        rank2 = RankBadges.rankToIndex(getField(envelope, "rank2"));
        // The token is accepted from five minutes before issued until validUntil, both exclusive.
        // For example, with issued at 1000000, the time must be above 700000.
        return now < validUntil && now > issued - 5 * 60_000L;
    }

	/**
	 * The signature covers the base64 payload text itself. Only after it verifies is the payload
	 * decoded to UTF-8 JSON. Any failure, including a missing field or a bad key, returns null.
	 */
	private static com.google.gson.JsonObject verifySignedPayload(String raw) {
		if (raw == null || raw.isEmpty()) return null;
		try {
			JsonObject envelope = JsonParser.parseString(raw).getAsJsonObject();
			String payload = envelope.get("payload").getAsString();
			byte[] signature = Base64.getDecoder().decode(envelope.get("sig").getAsString());
			java.security.PublicKey key = java.security.KeyFactory.getInstance("Ed25519")
				.generatePublic(new java.security.spec.X509EncodedKeySpec(Base64.getDecoder().decode(publicKeyBase64)));
			Signature verifier = Signature.getInstance("Ed25519");
			verifier.initVerify(key);
			verifier.update(payload.getBytes(StandardCharsets.US_ASCII));
			if (!verifier.verify(signature)) return null;
			return JsonParser.parseString(new String(Base64.getDecoder().decode(payload), StandardCharsets.UTF_8)).getAsJsonObject();
		} catch (Exception ignored) {
			return null;
		}
	}

    private static String getField(com.google.gson.JsonObject data, String key) {
		// A missing field or a JSON null gives "". Nested objects or arrays make getAsString
		// throw, and that exception reaches the caller.
		return data.has(key) && !data.get(key).isJsonNull() ? data.get(key).getAsString() : "";
	}

    private static LicenseStatus setStatus(LicenseStatus newStatus, String message) {
        status = newStatus;
        statusMessage = message;
        return newStatus;
    }

    private static String resolveServerUrl() {
        String configured = System.getProperty("tornevan.licenseServer");
        if (configured != null && !configured.isBlank()) {
            // Developer override through the tornevan.licenseServer system property.
            return configured.replaceAll("/+$", "");
        }
		try (InputStream stream = License.class.getResourceAsStream("/assets/tornevan/license.json")) {
			if (stream == null) return null;
            JsonObject data = JsonParser.parseString(new String(stream.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            String url = getField(data, "server").trim().replaceAll("/+$", "");
            // An address that does not start with "http" gives null, which activateKey reports as
            // NOT_SET_UP.
            return url.startsWith("http") && !url.contains("CHANGE-ME") ? url : null;
        } catch (Exception exception) {
            TorneVanClient.LOGGER.warn("Could not read license.json", exception);
            return null;
        }
    }

    /**
     * Immutable outcome that activateKey hands to its callers.
     */
    public static final class LicenseResult {
        private final LicenseStatus status;
        private final String message;

        LicenseResult(LicenseStatus status, String message) {
            this.status = status;
            this.message = message;
        }

        public boolean isActive() { return status == LicenseStatus.ACTIVE; }

        public LicenseStatus getStatus() { return status; }

        public String getMessage() { return message; }
    }

    /**
     * Internal reply from requestVerification; its token is non-empty only for active replies.
     */
    private static final class ServerReply {
        private final LicenseStatus status;
        private final String message;
        private final String token;
        private final long expiresAt;
        private final boolean maintenance;

        /**
         * Replies built with four arguments never carry the maintenance flag.
         */
        ServerReply(LicenseStatus status, String message, String token, long expiresAt) {
            this(status, message, token, expiresAt, false);
        }

        private ServerReply(LicenseStatus status, String message, String token, long expiresAt,
                            boolean maintenance) {
            this.status = status;
            this.message = message;
            this.token = token;
            this.expiresAt = expiresAt;
            this.maintenance = maintenance;
        }

        boolean isActive() { return status == LicenseStatus.ACTIVE; }

        public LicenseStatus getStatus() { return status; }

        public String getMessage() { return message; }

        public String getToken() { return token; }

        public long getExpiresAt() { return expiresAt; }

        public boolean isMaintenance() { return maintenance; }
    }

    static {
		// Falls back to "0" when the mod container is not found; the value is sent as "version" in
		// every verify request.
		modVersion = FabricLoader.getInstance().getModContainer("tornevan")
			.map(c -> c.getMetadata().getVersion().getFriendlyString())
			.orElse("0");
	}
}
