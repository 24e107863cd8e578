/*
 * Stand-in for mc-heads.net's avatars, as SpinWheelHud's avatar URL (fetched by ChatAssetLoader)
 * uses them: GET /avatar/<name or uuid>[/<size>[.png]] answers a PNG of the player's face (the
 * 8x8 face of <data>/skins/<Name>.png with its hat layer on top) scaled to size x size (default
 * 180). A player without a skin file gives 404 (there is no default-skin art here).
 */
package standin.servers;

import com.sun.net.httpserver.HttpExchange;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.UUID;

public final class AvatarServer extends HttpService {
    private final SkinFolder skins;

    AvatarServer(SkinFolder skins) throws IOException {
        super("avatars");
        this.skins = skins;
        server.createContext("/avatar/", this::avatar);
        server.createContext("/", Http::notFound);
        server.start();
    }

    private void avatar(HttpExchange ex) throws IOException {
        // ["", "avatar", "<name>"] or ["", "avatar", "<name>", "<size>[.png]"]
        String[] p = ex.getRequestURI().getPath().split("/");
        if (p.length < 3 || p.length > 4) {
            Http.notFound(ex);
            return;
        }
        String who = p[2].endsWith(".png") ? p[2].substring(0, p[2].length() - 4) : p[2];
        int size = 180;
        if (p.length == 4) {
            String s = p[3].endsWith(".png") ? p[3].substring(0, p[3].length() - 4) : p[3];
            if (!s.matches("\\d{1,3}")) {
                Http.notFound(ex);
                return;
            }
            size = Math.max(8, Math.min(512, Integer.parseInt(s)));
        }
        UUID id = SkinFolder.parseUuid(who);
        Path skin = id != null ? skins.byUuid(id) : skins.byName(who);
        BufferedImage img = skin == null ? null : ImageIO.read(skin.toFile());
        if (img == null || img.getWidth() < 64 || img.getHeight() < 16) {
            Http.notFound(ex);
            return;
        }
        BufferedImage face = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                int sx = x * 8 / size, sy = y * 8 / size;
                int base = img.getRGB(8 + sx, 8 + sy) | 0xFF000000;
                int hat = img.getRGB(40 + sx, 8 + sy);
                face.setRGB(x, y, blend(base, hat));
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(face, "png", out);
        Http.send(ex, 200, "image/png", out.toByteArray());
    }

    /** The hat pixel over the face pixel by its alpha. */
    private static int blend(int under, int over) {
        int a = over >>> 24;
        if (a == 0) return under;
        int r = ((over >> 16 & 255) * a + (under >> 16 & 255) * (255 - a)) / 255;
        int g = ((over >> 8 & 255) * a + (under >> 8 & 255) * (255 - a)) / 255;
        int b = ((over & 255) * a + (under & 255) * (255 - a)) / 255;
        return 0xFF000000 | r << 16 | g << 8 | b;
    }
}
