/*
 * Looks up lyrics for the playing track from LRCLIB on a background thread and hands the result to
 * NowPlaying. request decides whether a fetch is due and starts a daemon thread running
 * loadLyrics. loadLyrics runs chains of lookups through firstNonBlank: synced lyrics first, parsed
 * by parseLrc, then plain lyrics whose line times estimateLines spreads over the song. Every
 * lookup goes through httpGet, which counts replies, 200s and other codes in shared static
 * counters. Passes run one at a time; loadLyrics resets those counters at the start of a pass and
 * reads okCount at the end to choose between MISSING and an empty list.
 */
package com.tornevan.hud;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches lyrics from LRCLIB (lrclib.net). LRCLIB has TIMESTAMPED lyrics,
 * which is what makes karaoke-style highlighting possible.
 *
 * Strategy per track:
 *   1. exact /api/get match with cleaned, then raw, artist + title (syncedLyrics)
 *   2. search by title (+ artist), then free-text search ("artist title")
 *   3. plainLyrics from the same kinds of lookups; timing is then estimated
 *   4. if no request came back 200 the track is marked MISSING, otherwise
 *      it gets an empty lyrics list.
 */
public final class LyricsFetcher {

    /**
     * Shared by every fetch thread; the 8 s limit covers only connection setup, while httpGet sets
     * its own 10 s timeout per request.
     */
    private static final HttpClient client = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(8))
            .build();

    /** Last track we requested lyrics for — prevents hammering the API. */
    private static volatile String lastKey = "";
    /** Replies / 200s / non-200s this pass, reset per request and read by the MISSING decision. */
    private static volatile int replyCount, okCount,  rejectedCount;
    /**
     * Wall-clock time of the last request that actually started a thread; used with lastMissed for
     * the 20 s retry window.
     */
    private static volatile long lastRequestMs;
    /** Whether the previous pass got no 200 at all — then the same track may be retried after 20 s. */
    private static volatile boolean lastMissed;

    /** One timestamped lyric line. */
    public static final class LyricLine {
        private final long timeMs;
        private final String text;
        LyricLine(long timeMs, String text) { this.timeMs = timeMs; this.text = text; }
        public long timeMs()  { return timeMs; }
        public String text()  { return text; }
    }

    private LyricsFetcher() {
    }

    /** Kick off an async lyrics fetch for this track (no-op if already fetched). */
    static void request(String key, String title, String artist, long durationMs) {
        // A null or empty key or title starts nothing and leaves lastKey alone, so it never blocks
        // a later valid request.
        if (key == null || key.isEmpty() || title == null || title.isEmpty()) return;
        // A repeated track is only fetched again when its last pass got no 200
        // and more than 20 s have passed since that request.
        long now = System.currentTimeMillis();
        // Example: the same key asked again 15 s after a pass that got no 200 is skipped (15 000
        // <= 20 000), and at 21 s it is fetched again. After a pass with any 200, lastMissed is
        // false, so that key is not refetched until a different key has been requested in between.
        if (key.equals(lastKey) && (!lastMissed || now - lastRequestMs <= 20_000)) return;
        // Written before the thread starts, so a repeat call during the fetch is already rejected.
        lastKey = key;
        lastRequestMs = now;
        Thread t = new Thread(() -> loadLyrics(key, title, artist, durationMs), "lethal-lyrics");
        t.setDaemon(true);
        t.start();
    }

    private static synchronized void loadLyrics(String key, String title, String artist, long durationMs) {
        NowPlaying.markLoading();
        // Clearing the counters makes the final verdict count only this pass. Clearing lastMissed
        // makes repeat requests during the pass return early.
        replyCount = okCount = rejectedCount = 0;
        lastMissed = false;

        // Clean the artist AND the title: titles carry junk like
        // "(feat. ...)" / "[HD]" / "- Single" that breaks lookups.
        String a = cleanArtist(artist);
        // The cleaned forms feed most lookups; the raw title and artist are kept for the second
        // exact lookup and for the last plain one.
        String t = cleanTitle(title);

        // 1) Synced lyrics: exact lookups first, then searches from strict to loose.
        String synced = firstNonBlank(
                () -> fetchSynced(t, a, durationMs),
                () -> fetchSynced(title, artist, durationMs),  // raw, before cleaning stripped something needed
                () -> searchSynced(a, t, a, durationMs, false),
                // title-only search, strictly checked against artist/title/duration
                () -> searchSynced("", t, a, durationMs, true),
                () -> searchSyncedFreeText(a + " " + t, t, a, durationMs, true),
                () -> searchSyncedFreeText(a + " " + t, t, a, durationMs, false),
                () -> searchSyncedFreeText(t, t, a, durationMs, false));
        // A non-blank synced blob that yields no stamped lines falls through to the plain chain
        // instead of returning.
        if (synced != null && !synced.isBlank()) {
            List<LyricLine> lines = parseLrc(synced);
            if (!lines.isEmpty()) {
                DebugLog.log("synced lyrics loaded (" + lines.size() + " lines) for \"" + title + "\"");
                NowPlaying.applyLyrics(key, lines);
                return;
            }
        }

        // 2) Plain (untimed) lyrics as a fallback, with estimated timing.
        String plain = firstNonBlank(
                () -> searchPlain(a, t, a, durationMs, false),
                () -> searchPlain("", t, a, durationMs, true),
                () -> searchPlainFreeText(a + " " + t, t, a, durationMs, true),
                () -> searchPlainFreeText(a + " " + t, t, a, durationMs, false),
                () -> fetchPlain(title, artist, durationMs));
        // estimateLines gives an empty list for null or blank input, so a chain where every
        // attempt failed also ends up here.
        List<LyricLine> est = estimateLines(plain, durationMs);
        if (!est.isEmpty()) {
            DebugLog.log("plain lyrics (estimated timing, " + est.size() + " lines) for \"" + title + "\"");
            NowPlaying.applyLyrics(key, est);
            return;
        }

        // 3) Nothing found: MISSING only when LRCLIB never answered 200.
        if (okCount == 0) {
            // okCount counts every 200 from both chains, so a 200 without usable lyrics leads to
            // the else branch. A request whose send throws never reaches the counters, so a pass
            // where every request threw also lands here.
            lastMissed = true;
            DebugLog.log("lyrics: LRCLIB gave no 200 for \"" + title + "\" (replies=" + replyCount
                    + ", rejected=" + rejectedCount + ")");
            NowPlaying.setStatus(key, NowPlaying.MISSING);
        } else {
            lastMissed = false;
            DebugLog.log("no lyrics at all for \"" + title + "\"");
            // An empty list makes applyLyrics record its no-lines status for this key, and
            // lastMissed false keeps request from fetching it again.
            NowPlaying.applyLyrics(key, List.of());
        }
    }

    /**
     * Runs the attempts in order and returns the first non-blank string, so later, looser lookups
     * send no request once one succeeds. An exception is logged and treated like a null result so
     * the chain goes on; if every attempt fails, the result is null.
     */
    private static String firstNonBlank(LyricsAttempt... attempts) {
        for (LyricsAttempt attempt : attempts) {
            try {
                String s = attempt.get();
                if (s != null && !s.isBlank()) return s;
            } catch (Exception e) {
                DebugLog.log("lyrics attempt error: " + e);
            }
        }
        return null;
    }

    private interface LyricsAttempt {
        String get() throws Exception;
    }

    /** Exact match — fast path. Returns the raw syncedLyrics blob, or null. */
    private static String fetchSynced(String title, String artist, long durationMs) throws Exception {
        // Duration is sent in whole seconds, truncated, so 215 900 ms becomes 215. A zero or
        // negative duration leaves the parameter out.
        StringBuilder url = new StringBuilder(System.getProperty("tornevan.lyricsServer", "https://lrclib.net") + "/api/get")
                .append("?track_name=").append(encode(title))
                .append("&artist_name=").append(encode(artist));
        if (durationMs > 0) url.append("&duration=").append(durationMs / 1000);
        // httpGet returns null for any non-200 reply, such as when there is no exact match, and
        // that gives null here.
        JsonElement json = httpGet(url.toString());
        if (json != null && json.isJsonObject()) {
            JsonObject o = json.getAsJsonObject();
            // An explicit JSON null counts as absent. A present but blank string is returned and
            // then skipped by firstNonBlank.
            if (o.has("syncedLyrics") && !o.get("syncedLyrics").isJsonNull()) {
                return o.get("syncedLyrics").getAsString();
            }
        }
        return null;
    }

    /** Search by track + artist, scanning results for a synced entry. Pass an
     *  empty {@code queryArtist} to search by title alone. {@code strict}
     *  returns only a candidate that passes {@link #matchesTrack}. */
    private static String searchSynced(String queryArtist, String title, String artist, long durationMs, boolean strict) throws Exception {
        String url = System.getProperty("tornevan.lyricsServer", "https://lrclib.net") + "/api/search?track_name=" + encode(title);
        if (!queryArtist.isEmpty()) url += "&artist_name=" + encode(queryArtist);
        return pickSynced(httpGet(url), title, artist, durationMs, strict);
    }

    /** Search by a free-text query ("artist title") with no artist param. */
    private static String searchSyncedFreeText(String q, String title, String artist, long durationMs, boolean strict) throws Exception {
        // trim drops the leading space left when the cleaned artist is empty, so " Song" is sent
        // as "Song".
        String url = System.getProperty("tornevan.lyricsServer", "https://lrclib.net") + "/api/search?q=" + encode(q.trim());
        return pickSynced(httpGet(url), title, artist, durationMs, strict);
    }

    /** /api/get for untimed (plainLyrics) results. */
    private static String fetchPlain(String title, String artist, long durationMs) throws Exception {
        // Same request as fetchSynced but reads plainLyrics; it is called with the raw title and
        // artist as the last plain attempt.
        StringBuilder url = new StringBuilder(System.getProperty("tornevan.lyricsServer", "https://lrclib.net") + "/api/get")
                .append("?track_name=").append(encode(title))
                .append("&artist_name=").append(encode(artist));
        if (durationMs > 0) url.append("&duration=").append(durationMs / 1000);
        JsonElement json = httpGet(url.toString());
        if (json != null && json.isJsonObject()) {
            JsonObject o = json.getAsJsonObject();
            if (o.has("plainLyrics") && !o.get("plainLyrics").isJsonNull()) {
                return o.get("plainLyrics").getAsString();
            }
        }
        return null;
    }

    /** Plain (untimed) lyric blob from a search — mirrors searchSynced's shape. */
    private static String searchPlain(String queryArtist, String title, String artist, long durationMs, boolean strict) throws Exception {
        String url = System.getProperty("tornevan.lyricsServer", "https://lrclib.net") + "/api/search?track_name=" + encode(title);
        if (!queryArtist.isEmpty()) url += "&artist_name=" + encode(queryArtist);
        return pickPlain(httpGet(url), title, artist, durationMs, strict);
    }

    /** Plain (untimed) lyric blob from a free-text search — mirrors searchSyncedFreeText. */
    private static String searchPlainFreeText(String q, String title, String artist, long durationMs, boolean strict) throws Exception {
        String url = System.getProperty("tornevan.lyricsServer", "https://lrclib.net") + "/api/search?q=" + encode(q.trim());
        return pickPlain(httpGet(url), title, artist, durationMs, strict);
    }

    /** Closest-duration plainLyrics entry; strict = first entry that matches the track (see pickSynced). */
    private static String pickPlain(JsonElement json, String title, String artist, long durationMs, boolean strict) {
        // Anything that is not a JSON array gives null, including the null httpGet returns for a
        // non-200.
        if (json == null || !json.isJsonArray()) return null;
        String best = null;
        double bestDiff = Double.MAX_VALUE;
        for (JsonElement el : json.getAsJsonArray()) {
            JsonObject o = el.getAsJsonObject();
            if (!o.has("plainLyrics") || o.get("plainLyrics").isJsonNull()) continue;
            String lyrics = o.get("plainLyrics").getAsString();
            if (lyrics.isBlank()) continue;
            if (strict) {
                if (matchesTrack(o, title, artist, durationMs)) return lyrics;
                continue;
            }
            // Loose mode keeps the entry closest in duration within 30 s, and ties go to the
            // earlier entry. Example: for a 200 s track, entries of 230, 205 and 196 s score 30, 5
            // and 4, so the 196 s entry wins.
            double diff = durationDiff(o, durationMs);
            if (diff <= 30 && diff < bestDiff) { bestDiff = diff; best = lyrics; }
        }
        return strict ? null : best;
    }

    private static double durationDiff(JsonObject o, long durationMs) {
        // With no known track duration every entry scores 0, so in loose mode the first entry with
        // lyrics wins.
        if (durationMs <= 0) return 0;
        // A missing duration scores 25: it still passes the 30 s limit but loses to any entry
        // within 25 s.
        if (!o.has("duration") || o.get("duration").isJsonNull()) return 25;
        double d = o.get("duration").getAsDouble();
        // A missing or non-positive duration counts as a fixed 25 s difference.
        if (d <= 0) return 25;
        return Math.abs(d - durationMs / 1000.0);
    }

    /** Strict-accept gate shared by the synced and plain pickers: duration within
     *  7 s (when both are known), and artist and title loosely matching when given. */
    private static boolean matchesTrack(JsonObject o, String title, String artist, long durationMs) {
        // Duration is checked only when both sides are known and positive; otherwise the names
        // alone decide. Example: against 180 000 ms, an entry of 187 s passes and one of 188 s is
        // rejected.
        if (durationMs > 0 && o.has("duration") && !o.get("duration").isJsonNull()) {
            double d = o.get("duration").getAsDouble();
            if (d > 0 && Math.abs(d - durationMs / 1000.0) > 7) return false;
        }
        String rt = o.has("trackName") && !o.get("trackName").isJsonNull() ? o.get("trackName").getAsString() : "";
        String ra = o.has("artistName") && !o.get("artistName").isJsonNull() ? o.get("artistName").getAsString() : "";
        // An empty artist or title skips that check. A missing trackName or artistName becomes "",
        // which never passes namesMatch when the caller supplied a name.
        if (!artist.isEmpty() && !namesMatch(ra, artist)) return false;
        return title.isEmpty() || namesMatch(rt, title);
    }

    /** Lowercase alphanumeric key for {@link #namesMatch}. */
    private static String normalize(String s) {
        if (s == null) return "";
        // NFD splits accented letters into a base letter plus combining marks, and the regex then
        // drops the marks, so "café" becomes "cafe".
        s = Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
        s = s.toLowerCase(Locale.ROOT);
        s = s.replaceAll("\\(.*?\\)|\\[.*?\\]", " ");
        // Years and other four-digit runs, and the words feat, ft and remaster(ed), are blanked
        // wherever they occur.
        s = s.replaceAll("feat\\.?|ft\\.?|remaster(ed)?|\\d{4}", " ");
        return s.replaceAll("[^a-z0-9]+", " ").trim();
    }

    /** Tolerant name comparison — one normalized string contains the other. */
    private static boolean namesMatch(String a, String b) {
        String na = normalize(a);
        String nb = normalize(b);
        // Containment either way lets "artist" match "artist band". An empty normalized name never
        // matches anything, not even another empty one.
        return !na.isEmpty() && !nb.isEmpty() && (na.contains(nb) || nb.contains(na));
    }

    /** Turn a plain (untimed) lyric blob into LyricLines with estimated
     *  timestamps, so the karaoke view works even without synced lyrics.
     *  Lines are spread evenly across the song, skipping a short intro/outro
     *  margin. */
    static List<LyricLine> estimateLines(String plain, long durationMs) {
        ArrayList<LyricLine> out = new ArrayList<>();
        if (plain == null || plain.isBlank()) return out;
        String[] raw = plain.split("\\r?\\n");
        ArrayList<String> text = new ArrayList<>();
        for (String l : raw) {
            String t = l.trim();
            if (!t.isEmpty()) text.add(t);
        }
        if (text.isEmpty()) return out;

        // No usable duration: assume 3s/line.
        long dur = durationMs > 20000 ? durationMs : 3000L * text.size();
        // The intro offset is a twelfth of the song capped at 6 s, and the outro margin an eighth
        // capped at 8 s. max(1, …) keeps span positive for tiny durations.
        long start = Math.min(6000, dur / 12);
        long span = Math.max(1, dur - start - Math.min(8000, dur / 8));
        for (int i = 0; i < text.size(); i++) {
            long t = start + (span * i) / Math.max(1, text.size());
            out.add(new LyricLine(t, text.get(i)));
        }
        return out;
    }

    /** Pick the closest-duration synced entry (within 30 s) from a search response, or null.
     *  {@code strict} = never fall back to a loose pick: only the first entry that
     *  passes {@link #matchesTrack} is returned. */
    private static String pickSynced(JsonElement json, String title, String artist, long durationMs, boolean strict) {
        if (json == null || !json.isJsonArray()) return null;
        String best = null;
        double bestDiff = Double.MAX_VALUE;
        for (JsonElement el : json.getAsJsonArray()) {
            JsonObject o = el.getAsJsonObject();
            if (!o.has("syncedLyrics") || o.get("syncedLyrics").isJsonNull()) continue;
            String lyrics = o.get("syncedLyrics").getAsString();
            if (lyrics.isBlank()) continue;
            if (strict) {
                if (matchesTrack(o, title, artist, durationMs)) return lyrics;
                continue;                        // reject + keep scanning —
            }                                        // a later entry may match
            double diff = durationDiff(o, durationMs);
            if (diff <= 30 && diff < bestDiff) {
                bestDiff = diff;
                best = lyrics;
            }
        }
        return strict ? null : best;
    }

    /** One GET; the counters record what LRCLIB did, for the MISSING decision. */
    private static JsonElement httpGet(String url) throws Exception {
        HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(10))
                .header("User-Agent", "LethalClient Minecraft mod")
                .GET().build();
        HttpResponse<String> resp = client.send(req, HttpResponse.BodyHandlers.ofString());
        replyCount++;
        int code = resp.statusCode();
        if (code == 200) okCount++; else rejectedCount++;
        DebugLog.log("  GET " + url + " -> HTTP " + code);
        if (code != 200) return null;
        return JsonParser.parseString(resp.body());
    }

    /**
     * Parse LRC: "[mm:ss.xx]text" per line. One text line can carry MULTIPLE
     * timestamps ("[00:10.00][00:45.00]chorus") — it then shows at both.
     * Results are time-sorted with consecutive duplicates collapsed.
     */
    private static final Pattern lrcStampPattern =
            Pattern.compile("\\[(\\d+):(\\d{2})(?:\\.(\\d{1,3}))?]");

    /**
     * Each line may carry several stamps. Its text is whatever follows the last stamp found, and a
     * line without stamps, such as a metadata tag, adds nothing.
     */
    static List<LyricLine> parseLrc(String lrc) {
        ArrayList<LyricLine> out = new ArrayList<>();
        for (String line : lrc.split("\\r?\\n")) {
            Matcher m = lrcStampPattern.matcher(line);
            ArrayList<Long> times = new ArrayList<>();
            int end = 0;
            while (m.find()) {
                long min = Long.parseLong(m.group(1));
                long sec = Long.parseLong(m.group(2));
                long frac = 0;
                if (m.group(3) != null) {
                    // The fraction is padded to three digits before parsing, so ".5" is 500 ms,
                    // ".05" is 50 ms and ".123" is 123 ms; [01:02.34] gives 62 340.
                    frac = Long.parseLong((m.group(3) + "000").substring(0, 3));
                }
                times.add(min * 60000 + sec * 1000 + frac);
                end = m.end();
            }
            if (times.isEmpty()) continue; // metadata/blank line
            // A line holding only stamps produces entries with empty text.
            String text = line.substring(end).trim();
            for (long t : times) out.add(new LyricLine(t, text));
        }
        out.sort((x, y) -> Long.compare(x.timeMs, y.timeMs));
        // An identical text (ignoring case) within 1.2 s of the previous kept
        // line is treated as a duplicate; the earlier stamp is kept.
        ArrayList<LyricLine> dedup = new ArrayList<>(out.size());
        for (LyricLine line : out) {
            if (!dedup.isEmpty()) {
                LyricLine prev = dedup.get(dedup.size() - 1);
                // Example: "Hey" at 10 000 and "hey" at 10 900 keep only the first; at 11 200 both
                // stay, because the gap must be under 1200.
                if (prev.text.equalsIgnoreCase(line.text)
                        && line.timeMs - prev.timeMs < 1200) {
                    continue;
                }
            }
            dedup.add(line);
        }
        return dedup;
    }

    /** Collapse credit-chains to the main artist ("X, Y & Z" → "X"). */
    private static String cleanArtist(String a) {
        if (a == null) return "";
        // Cut "feat"/"ft"/"with" credits first, then split on the separators.
        a = a.replaceAll("(?i)\\b(feat|ft|with)\\.?\\b.*$", " ");
        // Splits on commas, ampersands, a standalone lowercase x, slashes and " vs ", then keeps
        // only the first part, so "A & B, C" gives "A".
        String[] parts = a.split("[,&]|\\bx\\b|/| vs ");
        return parts[0].replaceAll("\\s+", " ").trim();
    }

    /** Strip feature groups, bracketed tags and release suffixes from a
     *  track title so lookups have a cleaner chance. */
    private static String cleanTitle(String t) {
        if (t == null) return "";
        // Only parenthesized credits that start with feat, ft or with are removed; other
        // parentheses such as "(Live)" stay.
        t = t.replaceAll("(?i)\\((feat|ft|with)\\.?[^)]*\\)", " ");
        t = t.replaceAll("(?i)\\[[^]]*]", " ");
        // A trailing " - Single", " - EP", or a " - Remaster…" or " - Deluxe…" suffix is dropped,
        // so "Song - Deluxe Edition" becomes "Song".
        t = t.replaceAll("(?i)\\s*-\\s*(single|ep|remaster.*|deluxe.*)$", " ");
        return t.replaceAll("\\s+", " ").trim();
    }

    private static String encode(String s) {
        // Null encodes as an empty value. URLEncoder uses form encoding, so spaces become "+".
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }
}
