/*
 * Stand-in for the iTunes Search API (itunes.apple.com/search) and its artwork host, as
 * CoverArtFetcher uses them. GET /search?term=...&limit=N finds images in <data>/covers/ whose file
 * name holds every word of the term (case and accents ignored; fewest extra words first) and
 * answers {"resultCount":n,"results":[{..."artworkUrl100":...}]}. The artwork URL points back here,
 * at /image/thumb/<file name>/100x100bb.<ext>; any "<W>x<H>bb" size serves the image file as it is.
 * A file named "<Artist> - <Title>.png" gives artistName and trackName.
 */
package standin.servers;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class CoverServer extends HttpService {
    private static final Set<String> IMAGE_TYPES = Set.of("png", "jpg", "jpeg", "gif", "webp");

    private final Path dir;

    CoverServer(Path dataDir) throws IOException {
        super("covers");
        dir = dataDir.resolve("covers");
        server.createContext("/search", this::search);
        server.createContext("/image/thumb/", this::image);
        server.createContext("/", Http::notFound);
        server.start();
    }

    private List<Path> images() {
        List<Path> out = new ArrayList<>();
        for (Path f : Http.files(dir)) {
            if (IMAGE_TYPES.contains(Http.extension(f))) out.add(f);
        }
        return out;
    }

    private void search(HttpExchange ex) throws IOException {
        if (!ex.getRequestURI().getPath().equals("/search")) {
            Http.notFound(ex);
            return;
        }
        Map<String, String> q = Http.query(ex);
        List<String> term = Http.words(q.getOrDefault("term", ""));
        int limit = 50;
        try {
            limit = Math.max(1, Math.min(200, Integer.parseInt(q.getOrDefault("limit", "50"))));
        } catch (NumberFormatException ignored) {
        }
        List<Path> hits = new ArrayList<>();
        if (!term.isEmpty()) {
            for (Path f : images()) {
                if (new HashSet<>(Http.words(Http.baseName(f))).containsAll(term)) hits.add(f);
            }
        }
        // The closest name first: the one with the fewest words beyond the term.
        hits.sort(Comparator.comparingInt(f -> Http.words(Http.baseName(f)).size()));
        JsonArray results = new JsonArray();
        for (Path f : hits.subList(0, Math.min(limit, hits.size()))) {
            String name = Http.baseName(f);
            int dash = name.indexOf(" - ");
            String art = url() + "/image/thumb/" + Http.encodeSegment(f.getFileName().toString()) + "/";
            String ext = Http.extension(f);
            JsonObject r = new JsonObject();
            r.addProperty("wrapperType", "track");
            r.addProperty("kind", "song");
            r.addProperty("artistName", dash > 0 ? name.substring(0, dash).trim() : "");
            r.addProperty("trackName", dash > 0 ? name.substring(dash + 3).trim() : name);
            r.addProperty("artworkUrl30", art + "30x30bb." + ext);
            r.addProperty("artworkUrl60", art + "60x60bb." + ext);
            r.addProperty("artworkUrl100", art + "100x100bb." + ext);
            results.add(r);
        }
        JsonObject o = new JsonObject();
        o.addProperty("resultCount", results.size());
        o.add("results", results);
        Http.json(ex, 200, o.toString());
    }

    /** /image/thumb/<file name>/<W>x<H>bb.<ext> */
    private void image(HttpExchange ex) throws IOException {
        String[] parts = ex.getRequestURI().getPath().substring("/image/thumb/".length()).split("/");
        String name = parts.length == 2 && parts[1].matches("\\d+x\\d+bb\\.\\w+") ? Http.safeName(parts[0]) : null;
        Path file = name == null ? null : dir.resolve(name);
        if (file == null || !images().contains(file)) {
            Http.notFound(ex);
            return;
        }
        Http.file(ex, file);
    }
}
