/*
 * Stand-in for LRCLIB (lrclib.net), as LyricsFetcher uses it: GET /api/get (exact match on
 * track_name + artist_name, optional album_name and duration within 2 s; 404 TrackNotFound on a
 * miss) and GET /api/search (by q, or by track_name with optional artist_name / album_name; a JSON
 * array, empty when nothing matches). Lyrics come from <data>/lyrics/<Artist> - <Title>.lrc
 * (synced; tags [al:] and [length:] give album and duration) and/or .txt (plain).
 */
package standin.servers;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LyricsServer extends HttpService {
    private static final Pattern STAMP = Pattern.compile("\\[\\d+:\\d{2}(?:\\.\\d{1,3})?]");
    private static final Pattern TAG = Pattern.compile("^\\[(al|length):\\s*(.*?)\\s*]\\s*$", Pattern.CASE_INSENSITIVE);
    private static final int SEARCH_LIMIT = 20;

    private final Path dir;

    LyricsServer(Path dataDir) throws IOException {
        super("lyrics");
        dir = dataDir.resolve("lyrics");
        server.createContext("/api/get", this::get);
        server.createContext("/api/search", this::search);
        server.createContext("/", Http::notFound);
        server.start();
    }

    /** One track record, as LRCLIB returns it. */
    private static final class Track {
        String artist = "", title = "", album = "", synced, plain;
        Double duration;

        JsonObject toJson() {
            JsonObject o = new JsonObject();
            // LRCLIB gives each record its own numeric id. Here the id is a hash of the normalised
            // artist and title, so the same file pair always gets the same id.
            o.addProperty("id", Math.abs((Http.key(artist) + " - " + Http.key(title)).hashCode()));
            o.addProperty("name", title);
            o.addProperty("trackName", title);
            o.addProperty("artistName", artist);
            o.addProperty("albumName", album);
            o.addProperty("duration", duration);
            // This is always false here, even for a track whose files hold no lyric lines. LRCLIB
            // marks instrumental tracks true and leaves their lyric fields null.
            o.addProperty("instrumental", false);
            o.addProperty("plainLyrics", plain);
            o.addProperty("syncedLyrics", synced);
            return o;
        }
    }

    private void get(HttpExchange ex) throws IOException {
        if (!ex.getRequestURI().getPath().equals("/api/get")) {
            Http.notFound(ex);
            return;
        }
        Map<String, String> q = Http.query(ex);
        String track = q.getOrDefault("track_name", "");
        String artist = q.getOrDefault("artist_name", "");
        if (track.isBlank() || artist.isBlank()) {
            error(ex, 400, "ValidationError", "track_name and artist_name are required");
            return;
        }
        Double duration = null;
        if (q.containsKey("duration")) {
            try {
                duration = Double.parseDouble(q.get("duration"));
            } catch (NumberFormatException e) {
                error(ex, 400, "ValidationError", "duration must be a number");
                return;
            }
        }
        String album = q.getOrDefault("album_name", "");
        for (Track t : load()) {
            if (!Http.key(t.title).equals(Http.key(track)) || !Http.key(t.artist).equals(Http.key(artist))) continue;
            if (!album.isBlank() && !t.album.isBlank() && !Http.key(t.album).equals(Http.key(album))) continue;
            if (duration != null && t.duration != null && Math.abs(t.duration - duration) > 2) continue;
            Http.json(ex, 200, t.toJson().toString());
            return;
        }
        error(ex, 404, "TrackNotFound", "Failed to find specified track");
    }

    private void search(HttpExchange ex) throws IOException {
        if (!ex.getRequestURI().getPath().equals("/api/search")) {
            Http.notFound(ex);
            return;
        }
        Map<String, String> q = Http.query(ex);
        String text = q.getOrDefault("q", "");
        String track = q.getOrDefault("track_name", "");
        if (text.isBlank() && track.isBlank()) {
            error(ex, 400, "ValidationError", "q or track_name is required");
            return;
        }
        JsonArray out = new JsonArray();
        for (Track t : load()) {
            if (out.size() >= SEARCH_LIMIT) break;
            boolean hit;
            if (!text.isBlank()) {
                hit = containsAll(t.title + " " + t.artist + " " + t.album, text);
            } else {
                hit = containsAll(t.title, track)
                        && containsAll(t.artist, q.getOrDefault("artist_name", ""))
                        && containsAll(t.album, q.getOrDefault("album_name", ""));
            }
            if (hit) out.add(t.toJson());
        }
        Http.json(ex, 200, out.toString());
    }

    /** Every word of the query is a word of the field (an empty query matches anything). */
    private static boolean containsAll(String field, String query) {
        return new HashSet<>(Http.words(field)).containsAll(Http.words(query));
    }

    private static void error(HttpExchange ex, int code, String name, String message) throws IOException {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("name", name);
        o.addProperty("message", message);
        Http.json(ex, code, o.toString());
    }

    /** Reads the folder afresh, so files added while running are found. */
    private List<Track> load() {
        Map<String, Track> byName = new LinkedHashMap<>();
        for (Path f : Http.files(dir)) {
            String ext = Http.extension(f);
            if (!ext.equals("lrc") && !ext.equals("txt")) continue;
            String name = Http.baseName(f);
            int dash = name.indexOf(" - ");
            if (dash <= 0) continue;
            String text;
            try {
                text = Files.readString(f, StandardCharsets.UTF_8);
            } catch (IOException e) {
                continue;
            }
            if (text.startsWith("\uFEFF")) text = text.substring(1);
            Track t = byName.computeIfAbsent(name.toLowerCase(java.util.Locale.ROOT), k -> new Track());
            t.artist = name.substring(0, dash).trim();
            t.title = name.substring(dash + 3).trim();
            if (ext.equals("txt")) {
                t.plain = text.strip();
            } else {
                t.synced = text.strip();
                StringBuilder plain = new StringBuilder();
                for (String line : text.split("\\r?\\n")) {
                    Matcher tag = TAG.matcher(line);
                    if (tag.matches()) {
                        if (tag.group(1).equalsIgnoreCase("al")) t.album = tag.group(2);
                        else t.duration = parseLength(tag.group(2));
                        continue;
                    }
                    Matcher m = STAMP.matcher(line);
                    int end = 0;
                    boolean stamped = false;
                    while (m.find() && m.start() == end) {
                        end = m.end();
                        stamped = true;
                    }
                    if (stamped) plain.append(line.substring(end).trim()).append('\n');
                }
                if (t.plain == null) t.plain = plain.toString().strip();
            }
        }
        return new ArrayList<>(byName.values());
    }

    /** "3:35", "03:35.50" or "215" as seconds; null when unreadable. */
    private static Double parseLength(String s) {
        try {
            int colon = s.indexOf(':');
            if (colon < 0) return Double.parseDouble(s);
            return Integer.parseInt(s.substring(0, colon).trim()) * 60 + Double.parseDouble(s.substring(colon + 1).trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
