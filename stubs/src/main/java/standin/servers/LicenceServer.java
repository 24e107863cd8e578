/*
 * Stand-in for the tornevan licence server (License: POST /api/verify; CapeSync: GET /api/cape/<sha>
 * and POST /api/cape; Updater: GET /api/update). It refuses every request and signs nothing, so no
 * answer of it can activate a licence, hand out a cape or offer an update.
 */
package standin.servers;

import com.google.gson.JsonObject;

import java.io.IOException;

public final class LicenceServer extends HttpService {

    LicenceServer() throws IOException {
        super("licence");
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            if (!path.startsWith("/api/")) {
                Http.notFound(ex);
                return;
            }
            // No "payload"/"sig" envelope: License reads an unsigned answer as a bad one.
            JsonObject refusal = new JsonObject();
            refusal.addProperty("status", "refused");
            refusal.addProperty("message", "This licence server stand-in refuses every request.");
            Http.json(ex, 403, refusal.toString());
        });
        server.start();
    }
}
