/*
 * Looks up badge image URLs in two cached maps, one global and one per channel, which background
 * threads fill by reading the public badge JSON feeds. getBadgeUrl triggers both refreshes on
 * every call and then answers from whatever has arrived, so the first calls for a room return
 * null. Once the global map is set it is never fetched again, and once a channel map is stored no
 * more fetches start for that room. Failed or empty fetches leave the maps unchanged and are tried
 * again only after REFRESH_INTERVAL_MS.
 */
package com.tornevan.hud;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Resolves Twitch badge keys ({@code set/version}) to image URLs from the public badge feeds:
 * <ul>
 *   <li>{@code badges.twitch.tv/v1/badges/global/display} for global badges;</li>
 *   <li>{@code badges.twitch.tv/v1/badges/channels/<roomId>/display} for a channel's own badges.</li>
 * </ul>
 *
 * <p>{@link #getBadgeUrl} returns whatever is already cached and starts a background fetch when needed,
 * retrying a failed fetch at most once per refresh interval.
 */
public final class TwitchBadges {

    /**
     * One client is shared by all fetch threads; its 8-second limit covers connecting, and each
     * request sets its own 12-second limit.
     */
    private static final HttpClient client = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(8))
        .build();

    /** key ("set/version") to image url; null until the first global fetch succeeds. */
    private static volatile Map<String, String> globalBadges;
    /**
     * Earliest time for the next global fetch attempt. It is set as soon as a fetch starts, so
     * later calls within the interval skip fetching.
     */
    private static volatile long globalFetchTime;
    private static final long REFRESH_INTERVAL_MS = 60_000;

    private TwitchBadges() {}

    /**
     * Image URL for a badge key, preferring the room's own badges over the global ones, or null while
     * it's still loading (or the key is unknown).
     */
    public static String getBadgeUrl(String roomId, String badgeKey) {
        // A null or empty key returns null without starting any fetch.
        if (badgeKey == null || badgeKey.isEmpty()) {
            return null;
        }
        refreshGlobalBadges();
        if (roomId != null && !roomId.isEmpty()) {
            refreshChannelBadges(roomId);
            // Channel badges win over global ones with the same key, so a room that defines its
            // own version of a set gets that image instead of the global one.
            Map<String, String> channel = channelBadges.get(roomId);
            String fromChannel;
            if (channel != null && (fromChannel = channel.get(badgeKey)) != null) {
                return fromChannel;
            }
        }
        // The field is read once into a local, so the null check and the lookup use the same map
        // even if a fetch thread sets it in between.
        Map<String, String> global = globalBadges;
        return global == null ? null : global.get(badgeKey);
    }

    private static void refreshGlobalBadges() {
        long now = System.currentTimeMillis();
        // Once the global map exists it is never fetched again; until then at most one attempt
        // starts per interval.
        if (globalBadges != null || now < globalFetchTime) {
            return;
        }
        globalFetchTime = now + REFRESH_INTERVAL_MS;
        fetchBadges(System.getProperty("tornevan.badgeServer", "https://badges.twitch.tv") + "/v1/badges/global/display", badges -> {
            // An empty map means the request failed or the feed had no usable entries; the old
            // value stays, and the next attempt waits for globalFetchTime.
            if (!badges.isEmpty()) {
                globalBadges = badges;
            }
        });
    }

    private static void refreshChannelBadges(String roomId) {
        // A stored channel map stops all further fetches for that room.
        if (channelBadges.containsKey(roomId)) {
            return;
        }
        long now = System.currentTimeMillis();
        Long next = channelFetchTimes.get(roomId);
        if (next != null && now < next) {
            return;
        }
        channelFetchTimes.put(roomId, now + REFRESH_INTERVAL_MS);
        fetchBadges(System.getProperty("tornevan.badgeServer", "https://badges.twitch.tv") + "/v1/badges/channels/" + roomId + "/display", badges -> {
            if (!badges.isEmpty()) {
                channelBadges.put(roomId, badges);
            }
        });
    }

    /**
     * Fetches one badge feed on a daemon thread and hands the parsed map (empty on failure) to
     * {@code sink}. The feed shape is {@code badge_sets.<set>.versions.<version>.image_url_2x/1x/4x}.
     */
    private static void fetchBadges(String url, BadgeSink sink) {
        Thread thread = new Thread(() -> {
            Map<String, String> badges = new ConcurrentHashMap<>();
            try {
                HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofSeconds(12))
                    .header("User-Agent", "LethalClient")
                    .GET().build();
                HttpResponse<String> res = client.send(req, HttpResponse.BodyHandlers.ofString());
                // Any status other than 200 skips parsing, and the sink gets an empty map.
                if (res.statusCode() == 200) {
                    JsonObject root = JsonParser.parseString(res.body()).getAsJsonObject();
                    JsonObject sets = root.getAsJsonObject("badge_sets");
                    if (sets != null) {
                        for (String set : sets.keySet()) {
                            JsonObject versions = sets.getAsJsonObject(set).getAsJsonObject("versions");
                            if (versions == null) {
                                continue;
                            }
                            for (String ver : versions.keySet()) {
                                JsonObject v = versions.getAsJsonObject(ver);
                                // The 2x image is preferred, then 1x, then 4x.
                                String img = firstImageUrl(v, "image_url_2x", "image_url_1x", "image_url_4x");
                                if (img == null) {
                                    continue;
                                }
                                // Keys take the form set/version, for example set subscriber with
                                // version 12 gives "subscriber/12", the same form getBadgeUrl is
                                // called with.
                                badges.put(set + "/" + ver, img);
                            }
                        }
                    }
                }
            } catch (Exception ignored) {}
            // The sink runs after an exception too, so a failure partway through hands over
            // whatever was parsed before it.
            sink.accept(badges);
        }, "lethal-twitch-badges");
        // Marked as a daemon so a pending request does not keep the JVM running at exit.
        thread.setDaemon(true);
        thread.start();
    }

    private static String firstImageUrl(JsonObject o, String... keys) {
        for (String k : keys) {
            // Skips fields that are missing or JSON null.
            if (o.has(k) && !o.get(k).isJsonNull()) {
                return o.get(k).getAsString();
            }
        }
        return null;
    }

    private interface BadgeSink {
        void accept(Map<String, String> badges);
    }

    /**
     * Keyed by room id; entries are added only from non-empty fetches and are never removed.
     */
    private static final Map<String, Map<String, String>> channelBadges = new ConcurrentHashMap<>();
    /**
     * Next allowed fetch time per room, consulted only while the room has no badge map.
     */
    private static final Map<String, Long> channelFetchTimes = new ConcurrentHashMap<>();
}
