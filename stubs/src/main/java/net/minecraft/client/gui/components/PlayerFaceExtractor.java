/* Stand-in for Minecraft's PlayerFaceExtractor: draws a player's face (and hat layer) from the skin texture. */
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerSkin;

public final class PlayerFaceExtractor {
    private PlayerFaceExtractor() {}

    public static void extractRenderState(GuiGraphicsExtractor g, PlayerSkin skin, int x, int y, int size) {
        extractRenderState(g, skin, x, y, size, -1);
    }

    public static void extractRenderState(GuiGraphicsExtractor g, PlayerSkin skin, int x, int y, int size, int color) {
        Identifier tex = skin.body().texturePath();
        g.blit(RenderPipelines.GUI_TEXTURED, tex, x, y, 8.0f, 8.0f, size, size, 8, 8, 64, 64, color);
        g.blit(RenderPipelines.GUI_TEXTURED, tex, x, y, 40.0f, 8.0f, size, size, 8, 8, 64, 64, color);
    }
}
