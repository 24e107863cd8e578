/* Stand-in for Minecraft's InventoryScreen: draws the container background texture as vanilla does. */
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class InventoryScreen extends Screen {
    private static final Identifier BACKGROUND = Identifier.withDefaultNamespace("textures/gui/container/inventory.png");

    public InventoryScreen() { super(Component.literal("Inventory")); }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        // Only the background and title are drawn; Minecraft also draws slots, items and the
        // player model.
        g.blit(RenderPipelines.GUI_TEXTURED, BACKGROUND, (width - 176) / 2, (height - 166) / 2, 0, 0, 176, 166, 256, 256);
        g.text(font, title, (width - 176) / 2 + 8, (height - 166) / 2 + 6, 0xFF404040, false);
    }

    @Override public boolean isPauseScreen() { return false; }
}
