/*
 * Resource helpers for the mod's own assets: ids in the tornevan namespace and whole-texture draws.
 */
package com.tornevan.hud;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

public final class ModResources {
    private ModResources() {
    }

    /** The id of {@code path} in the tornevan namespace, e.g. tornevan:textures/font/badge_member.png. */
    public static Identifier modIdentifier(String path) {
        return Identifier.fromNamespaceAndPath("tornevan", path);
    }

    /** The whole texW x texH texture {@code id} scaled into the w x h box at (x, y). */
    public static void blitTexture(GuiGraphicsExtractor g, Identifier id, int x, int y, int w, int h, int texW, int texH) {
        g.blit(RenderPipelines.GUI_TEXTURED, id, x, y, 0f, 0f, w, h, texW, texH, texW, texH);
    }
}
