/*
 * Stand-in for Twitch's image CDN (static-cdn.jtvnw.net): the emote images ChatOverlay builds URLs
 * for (/emoticons/v2/<emoteId>/<format>/<theme>/<scale>, from <data>/emotes/<emoteId>.<png|gif|jpg>)
 * and the badge images the stand-in badge feed points at
 * (/badges/v1/global/<set>/<version>/<1|2|3> and /badges/v1/channels/<roomId>/<set>/<version>/<1|2|3>,
 * from <data>/badges/...). One file serves every size. Unknown images give 404.
 */
package standin.servers;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Set;

public final class TwitchCdnServer extends HttpService {
    private static final Set<String> IMAGE_TYPES = Set.of("png", "gif", "jpg", "jpeg", "webp");

    private final Path emotes;
    private final Path badges;

    TwitchCdnServer(Path dataDir) throws IOException {
        super("twitch-cdn");
        emotes = dataDir.resolve("emotes");
        badges = dataDir.resolve("badges");
        server.createContext("/emoticons/v2/", this::emote);
        server.createContext("/badges/v1/", this::badge);
        server.createContext("/", Http::notFound);
        server.start();
    }

    static boolean isImage(Path f) {
        return IMAGE_TYPES.contains(Http.extension(f));
    }

    /** The image in a folder whose name without extension is exactly {@code name}, or null. */
    private static Path find(Path folder, String name) {
        if (Http.safeName(name) == null) return null;
        for (Path f : Http.files(folder)) {
            if (isImage(f) && Http.baseName(f).equals(name)) return f;
        }
        return null;
    }

    private void emote(HttpExchange ex) throws IOException {
        // ["", "emoticons", "v2", "<id>", "<format>", "<theme>", "<scale>"]
        String[] p = ex.getRequestURI().getPath().split("/");
        Path f = p.length == 7 ? find(emotes, p[3]) : null;
        if (f == null) Http.notFound(ex);
        else Http.file(ex, f);
    }

    private void badge(HttpExchange ex) throws IOException {
        // ["", "badges", "v1", "global", "<set>", "<version>", "<n>"]
        // ["", "badges", "v1", "channels", "<roomId>", "<set>", "<version>", "<n>"]
        String[] p = ex.getRequestURI().getPath().split("/");
        Path f = null;
        if (p.length == 7 && p[3].equals("global") && Http.safeName(p[4]) != null) {
            f = find(badges.resolve("global").resolve(p[4]), p[5]);
        } else if (p.length == 8 && p[3].equals("channels") && Http.safeName(p[4]) != null && Http.safeName(p[5]) != null) {
            f = find(badges.resolve("channels").resolve(p[4]).resolve(p[5]), p[6]);
        }
        if (f == null) Http.notFound(ex);
        else Http.file(ex, f);
    }
}
