/*
 * Stand-in console commands (part of the stand-in host, not Minecraft): what reached the server,
 * and a texture the game holds saved as a PNG, to look at a live texture such as the auction cape.
 */
package standin.host;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

final class AuctionCommands {
    private AuctionCommands() {}

    static void register(Console c) {
        // sent: what reached the (stand-in) server over the connection, in order.
        c.register("sent", a -> c.out().println(c.mc().getConnection() == null ? "not in a world"
                : "server got: " + c.mc().getConnection().sent));
        // texture <namespace:path> [file.png]: a registered texture as the game holds it now.
        c.register("texture", a -> {
            Identifier id = Identifier.parse(a[1]);
            AbstractTexture t = c.mc().getTextureManager().textures.get(id);
            if (t == null || t.image() == null) { c.out().println("no texture " + id); return; }
            Path file = FabricLoader.getInstance().getGameDir().resolve(a.length > 2 ? a[2] : id.getPath().replace('/', '_') + ".png");
            try {
                Files.createDirectories(file.getParent());
                ImageIO.write(t.image().bufferedImage(), "png", file.toFile());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            c.out().println("texture " + id + " " + t.image().getWidth() + "x" + t.image().getHeight()
                    + (t instanceof DynamicTexture d ? " uploads=" + d.uploads : "") + " saved to " + file);
        });
    }
}
