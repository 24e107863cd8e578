/*
 * Stand-in for Minecraft's TextureManager: registered textures by id, and PNGs found on the class
 * path under assets/<namespace>/<path>. An id with neither is the missing texture.
 */
package net.minecraft.client.renderer.texture;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.resources.Identifier;

public class TextureManager {
    public final Map<Identifier, AbstractTexture> textures = new LinkedHashMap<>();
    private static final NativeImage MISSING = missing();

    public void register(Identifier id, AbstractTexture texture) { textures.put(id, texture); }
    /**
     * This only drops the entry, where Minecraft also closes the removed texture.
     */
    public void release(Identifier id) { textures.remove(id); }
    public AbstractTexture getTexture(Identifier id) {
        // This reads only the class path, where Minecraft loads through the resource manager,
        // including resource packs.
        return textures.computeIfAbsent(id, TextureManager::load);
    }

    public boolean isMissing(Identifier id) { return getTexture(id).image() == MISSING; }

    private static AbstractTexture load(Identifier id) {
        NativeImage img = MISSING;
        try (InputStream in = TextureManager.class.getClassLoader()
                .getResourceAsStream("assets/" + id.getNamespace() + "/" + id.getPath())) {
            if (in != null) img = NativeImage.read(in);
        } catch (Exception e) {
            img = MISSING;
        }
        NativeImage pixels = img;
        return new AbstractTexture() {
            @Override public NativeImage image() { return pixels; }
        };
    }

    private static NativeImage missing() {
        NativeImage img = new NativeImage(16, 16, true);
        for (int x = 0; x < 16; x++) for (int y = 0; y < 16; y++)
            img.setPixel(x, y, ((x < 8) == (y < 8)) ? 0xFFF800F8 : 0xFF000000);
        return img;
    }
}
