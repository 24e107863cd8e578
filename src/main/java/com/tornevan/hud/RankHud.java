/*
 * Draws the rank component from RankLabelRenderer as shadowed white text on a translucent black
 * box, centred horizontally 16% down the screen; it draws nothing without a player and level, with
 * the HUD hidden, in first-person view, or when no rank is found.
 */
package com.tornevan.hud;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * Draws the player's rank tag as a floating HUD element, centred horizontally near the top of the screen.
 *
 * Hidden in first person.
 */
public class RankHud implements HudElement {

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, DeltaTracker deltaTracker) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        if (mc.gui.hud.isHidden()) return;
        if (mc.options.getCameraType().isFirstPerson()) return; // hide while in 1st person

        Component rank = RankLabelRenderer.findRankComponent(mc);
        if (rank == null) return;

        // Centred horizontally, 16% down the screen.
        int w = mc.font.width(rank);
        int x = g.guiWidth() / 2 - w / 2;
        int y = Math.round(g.guiHeight() * 0.16f);
        // The box pads the text by 8 px at the sides and 4 px above and below; e.g. a 60 px rank
        // on a 400 px GUI starts at x = 170, so the box spans 162 to 238.
        g.fill(x - 8, y - 4, x + w + 8, y + mc.font.lineHeight + 4, 0x90000000);
        g.text(mc.font, rank, x, y, 0xFFFFFFFF, true);
    }
}
