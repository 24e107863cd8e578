/* Stand-in for Minecraft's ChatScreen: the open chat box (HUD overlays that stay visible with chat check for it). */
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class ChatScreen extends Screen {
    protected final String initial;

    public ChatScreen(String initial, boolean isDraft) {
        super(Component.translatable("chat_screen.title"));
        this.initial = initial;
    }
}
