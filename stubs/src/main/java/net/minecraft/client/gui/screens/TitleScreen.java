/* Stand-in for Minecraft's TitleScreen: Singleplayer joins the stand-in world, Quit Game stops the game. */
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class TitleScreen extends Screen {
    public TitleScreen() { super(Component.literal("Title")); }

    @Override
    protected void init() {
        int x = width / 2 - 100, y = height / 4 + 48;
        addRenderableWidget(Button.builder(Component.literal("Singleplayer"), b -> minecraft.joinWorld()).bounds(x, y, 200, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Quit Game"), b -> minecraft.stop()).bounds(x, y + 24, 200, 20).build());
    }

    @Override public boolean shouldCloseOnEsc() { return false; }
}
