/*
 * Stand-in for Twitch's badge feeds (badges.twitch.tv), as TwitchBadges uses them:
 * GET /v1/badges/global/display and GET /v1/badges/channels/<roomId>/display answer
 * {"badge_sets":{"<set>":{"versions":{"<version>":{"image_url_1x":...,"image_url_2x":...,
 * "image_url_4x":...}}}}} built from <data>/badges/global/<set>/<version>.<png|gif|jpg> and
 * <data>/badges/channels/<roomId>/<set>/<version>.<png|gif|jpg>. The image URLs point at the
 * stand-in Twitch CDN (TwitchCdnServer). A channel without a folder has an empty badge_sets.
 */
package standin.servers;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.file.Path;

public final class TwitchBadgeServer extends HttpService {
    private final Path dir;
    private final String cdnBase;

    TwitchBadgeServer(Path dataDir, String cdnBase) throws IOException {
        super("twitch-badges");
        dir = dataDir.resolve("badges");
        this.cdnBase = cdnBase;
        server.createContext("/v1/badges/", this::display);
        server.createContext("/", Http::notFound);
        server.start();
    }

    private void display(HttpExchange ex) throws IOException {
        String[] p = ex.getRequestURI().getPath().split("/");
        // ["", "v1", "badges", "global", "display"] or ["", "v1", "badges", "channels", "<id>", "display"]
        String scope = null;
        Path folder = null;
        if (p.length == 5 && p[3].equals("global") && p[4].equals("display")) {
            scope = "global";
            folder = dir.resolve("global");
        } else if (p.length == 6 && p[3].equals("channels") && p[5].equals("display") && Http.safeName(p[4]) != null) {
            scope = "channels/" + Http.encodeSegment(p[4]);
            folder = dir.resolve("channels").resolve(p[4]);
        }
        if (folder == null) {
            Http.notFound(ex);
            return;
        }
        JsonObject sets = new JsonObject();
        for (Path setDir : Http.dirs(folder)) {
            String set = setDir.getFileName().toString();
            JsonObject versions = new JsonObject();
            for (Path img : Http.files(setDir)) {
                if (!TwitchCdnServer.isImage(img)) continue;
                String version = Http.baseName(img);
                String base = cdnBase + "/badges/v1/" + scope + "/" + Http.encodeSegment(set) + "/" + Http.encodeSegment(version) + "/";
                JsonObject v = new JsonObject();
                v.addProperty("image_url_1x", base + "1");
                v.addProperty("image_url_2x", base + "2");
                v.addProperty("image_url_4x", base + "3");
                // The description and title are made from the folder and file names. Click_action
                // is always none and click_url is always empty. Twitch's feed gives each badge its
                // own text and link behaviour.
                v.addProperty("description", set);
                v.addProperty("title", set + " " + version);
                v.addProperty("click_action", "none");
                v.addProperty("click_url", "");
                versions.add(version, v);
            }
            if (versions.size() == 0) continue;
            JsonObject s = new JsonObject();
            s.add("versions", versions);
            sets.add(set, s);
        }
        JsonObject root = new JsonObject();
        root.add("badge_sets", sets);
        Http.json(ex, 200, root.toString());
    }
}
