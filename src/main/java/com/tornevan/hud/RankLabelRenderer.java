/*
 * Draws the local player's rank text as a camera-facing label above their head in third-person
 * view. render fills a shared GeometryBatcher through TextDrawer and then flushes it into the
 * frame's submit collector. Each of the two steps sits in its own try, so an error while building
 * the label still lets the flush run. findRankComponent chooses the text: the team prefix and
 * suffix first, then the part of the tab-list name that comes before the player's name.
 */
package com.tornevan.hud;

import java.util.Optional;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;

import org.joml.Matrix4f;


public final class RankLabelRenderer {
    /**
     * One batcher shared across frames; renderLabel fills it and render flushes it on every call.
     */
    private static final GeometryBatcher LABEL_BATCHER = new GeometryBatcher();

    private RankLabelRenderer() {
    }

    public static void render(LevelRenderContext ctx) {
        try {
            renderLabel(ctx);
        } catch (Throwable ignored) {
        }
        // This runs even when renderLabel returned early or threw, so whatever was queued is still
        // flushed.
        try {
            LABEL_BATCHER.flush(ctx.submitNodeCollector());
        } catch (Throwable ignored) {
        }
    }

    private static void renderLabel(LevelRenderContext ctx) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        if (mc.gui.hud.isHidden()) return;
        // In first person the player's own head is not in view, so no label is drawn.
        if (mc.options.getCameraType().isFirstPerson()) return;

        Component rank = findRankComponent(mc);
        if (rank == null) return;

        // Interpolates between the previous and current tick positions for smooth motion: with xo
        // 10, x 11 and partial tick 0.25 the label sits at x 10.25.
        float pt = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        Vec3 camPos = mc.gameRenderer.mainCamera().position();
        double x = Mth.lerp(pt, mc.player.xo, mc.player.getX());
        double y = Mth.lerp(pt, mc.player.yo, mc.player.getY());
        double z = Mth.lerp(pt, mc.player.zo, mc.player.getZ());
        
        // Places the label 0.6 blocks above the top of the player's bounding box.
        double labelY = y + mc.player.getBbHeight() + 0.6;

        // Copies the matrix so the shared pose stack is not changed. The offset is taken relative
        // to the camera, and the camera rotation turns the label to face the viewer.
        Matrix4f pose = new Matrix4f(ctx.poseStack().last().pose());
        pose.translate((float)(x - camPos.x), (float)(labelY - camPos.y), (float)(z - camPos.z));
        pose.rotate(mc.gameRenderer.mainCamera().rotation());
        // One font pixel becomes 0.025 blocks, so text 40 units wide spans one block. The negative
        // X and Y flip the glyphs so they read left to right and top to bottom.
        pose.scale(-0.025F, -0.025F, 0.025F);

        Font font = mc.font;
        // Half the text width is used for centring: text 50 units wide starts at -25.
        float w = font.width(rank) / 2.0F;

        // A translucent black copy, offset by 0.6 units, is drawn first as a shadow so the white
        // text lands on top. 0xF000F0 is full-bright packed light.
        TextDrawer.drawText(font, rank, -w + 0.6f, 0.6f, 0x50000000, false, pose, LABEL_BATCHER, Font.DisplayMode.NORMAL, 0xF000F0);

        TextDrawer.drawText(font, rank, -w, 0.0f, 0xFFFFFFFF, false, pose, LABEL_BATCHER, Font.DisplayMode.NORMAL, 0xF000F0);
    }

    /**
     * Returns the team formatting applied to an empty name if that is not blank. Otherwise it
     * returns the styled tab-list text before the player's name, or the whole tab entry when there
     * is no such prefix but the entry differs from the bare name. It returns null when there is
     * nothing to show.
     */
    public static Component findRankComponent(Minecraft mc) {
        if (mc.player == null || mc.level == null) return null;
        String name = mc.player.getScoreboardName();
        Scoreboard sb = mc.level.getScoreboard();
        PlayerTeam team = sb.getPlayersTeam(name);
        if (team != null) {
            MutableComponent tag =
                    PlayerTeam.formatNameForTeam(team, Component.empty());
            if (!tag.getString().trim().isEmpty()) return tag;
        }
        PlayerInfo info = mc.getConnection() == null
                ? null : mc.getConnection().getPlayerInfo(mc.player.getUUID());
        if (info == null || info.getTabListDisplayName() == null) return null;
        Component tab = info.getTabListDisplayName();
        MutableComponent pre = Component.empty();
        // Kept in an array so the lambda can change it.
        boolean[] done = {false};
        // Collect the styled text that precedes the player's own name in the tab list entry.
        tab.visit((style, text) -> {
            // Returning an empty Optional keeps the visit going, so once the name has been found
            // the remaining segments are skipped here.
            if (done[0]) return Optional.empty();
            int idx = name.isEmpty() ? -1 : text.indexOf(name);
            if (idx >= 0) {
                // For a segment "[VIP] Steve" and name Steve, idx is 6, so "[VIP] " is kept with
                // that segment's style.
                if (idx > 0) pre.append(Component.literal(text.substring(0, idx)).setStyle(style));
                done[0] = true;
            } else {
                pre.append(Component.literal(text).setStyle(style));
            }
            return Optional.empty();
        }, Style.EMPTY);
        if (pre.getString().trim().isEmpty()) {
            String whole = tab.getString().trim();
            // A tab entry that is exactly the name gives no label; any other entry with no prefix
            // before the name is shown whole.
            return whole.equals(name) ? null : tab;
        }
        return pre;
    }
}
