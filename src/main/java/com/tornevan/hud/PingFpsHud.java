/*
 * Draws a small HUD panel with the client frame rate and a server round-trip time, and measures
 * that round-trip itself. sendPing is meant to be called regularly. It limits itself to one
 * request per second and stamps each request with Util.getMillis(). recordPingSample gets that
 * stamp back and adds the elapsed time to a four-slot rolling average held in static fields.
 * getPingMs reads that average and falls back to the tab-list latency when the samples are stale.
 * renderScaled draws one column per enabled stat, and ELEMENT exposes the position and size slider
 * stored in ClientSettings so the panel can be placed and resized.
 */
package com.tornevan.hud;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.protocol.ping.ServerboundPingRequestPacket;
import net.minecraft.util.Util;

import org.joml.Matrix3x2fStack;

/**
 * Stat module showing FPS and ping side by side.
 * Ping is measured with a periodic ping request to the server and smoothed over
 * the last few replies; the tab-list latency is only a fallback. The module is a
 * single shared panel: each enabled stat is laid out as its own labelled column
 * inside one rounded background. Shown only when the license is usable.
 */
public class PingFpsHud implements HudElement {

    // The shared panel width/height at BASE_SCALE and with exactly one stat shown;
    // each additional enabled stat adds another MODULE_WIDTH column.
    public static final int MODULE_WIDTH = 92;
    /**
     * At BASE_SCALE and a size slider of 1.0, one column is 92 * 0.62 ≈ 57 by 50 * 0.62 = 31 GUI
     * units.
     */
    public static final int MODULE_HEIGHT = 50;
    public static final float BASE_SCALE = 0.62F;

    /**
     * Status-dot colours, chosen per stat in renderScaled from the fps and ping thresholds.
     */
    private static final int GOOD_COLOR = 0xFF45D483;
    private static final int WARN_COLOR = 0xFFFFC542;
    private static final int BAD_COLOR = 0xFFFF5A5F;

    // Rolling window of recent server round-trip samples. Averaging smooths the
    // measurement so the displayed ping does not jitter, while latencyMs keeps
    // updating as each ping reply arrives.
    private static final long[] rttSamples = new long[4];
    /**
     * sampleCount grows to at most rttSamples.length (4) and only goes back to 0 on a connection
     * change; sampleIndex is the next slot to overwrite and wraps through 0..3.
     */
    private static int sampleCount = 0;
    private static int sampleIndex = 0;
    /**
     * latencyMs is -1 until the first sample on the current connection; both fields are volatile
     * so reads outside the synchronized block see the latest write.
     */
    private static volatile int latencyMs = -1;
    private static volatile long lastSampleTime = 0;
    // When we last sent a ping, and the connection seen last time. A new
    // connection clears the samples gathered on the previous one.
    private static long lastPingSentAt = 0;
    /**
     * Compared by reference with mc.getConnection(). It is null while disconnected, so leaving and
     * rejoining the same server still counts as a new connection.
     */
    private static Object lastConnection = null;

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        // Only show under a usable license, never while the HUD is hidden or the
        // HUD editor is open.
        Minecraft mc = Minecraft.getInstance();
        // countEnabledStats() == 0 hides the live HUD entirely, even though renderScaled can draw
        // a "Nothing on" panel for that case.
        if (!ClientSettings.statsHud || countEnabledStats() == 0 || !License.isVerifiedUsable() || mc.gui.hud.isHidden()
                || mc.gui.screen() instanceof HudEditScreen) {
            return;
        }
        // ELEMENT turns its stored position into coordinates for the current GUI size, and the
        // panel's top-left corner is drawn there.
        renderAt(graphics, ELEMENT.resolveX(graphics.guiWidth()), ELEMENT.resolveY(graphics.guiHeight()));
    }

    /** Number of stat columns (FPS / ping) the settings currently enable. */
    private static int countEnabledStats() {
        // Ranges 0..2; it sizes the panel and decides whether the live HUD shows at all.
        return (ClientSettings.statsFps ? 1 : 0) + (ClientSettings.statsPing ? 1 : 0);
    }

    /** Absolute scale of the shared panel, including the user's size slider. */
    public static float getScale() {
        // For example, a size slider of 1.5 gives 0.62 * 1.5 = 0.93.
        return BASE_SCALE * ClientSettings.statsScale;
    }

    /**
     * Sends the periodic ping that the ping readout is measured from. It
     * rate-limits itself to once per second. Skipped unless the ping stat is
     * enabled and either the stats HUD is on or the main menu screen is open.
     */
    public static void sendPing(Minecraft mc) {
        // A new connection means a new server with no samples yet: drop the previous
        // session's ping.
        ClientPacketListener conn = mc.getConnection();
        // This runs before every other check, so a disconnect clears the samples even when the
        // ping stat is off.
        if (conn != lastConnection) {
            lastConnection = conn;
            sampleCount = 0;
            sampleIndex = 0;
            latencyMs = -1;
            lastSampleTime = 0;
        }
        if (conn == null) return;
        if (!ClientSettings.statsPing) return;
        // Pings still go out while MainMenuScreen is open, even with the stats HUD turned off.
        if (!ClientSettings.statsHud && !(mc.gui.screen() instanceof MainMenuScreen)) {
            return;
        }
        long now = Util.getMillis();
        // With per-frame calls, only the first call after 1000 ms sends. lastPingSentAt is not
        // reset on a new connection, so the first ping to a new server may wait up to a second.
        if (now - lastPingSentAt < 1000) return;
        lastPingSentAt = now;
        // The payload is the send time, which the reply is expected to hand back to
        // recordPingSample.
        conn.send(new ServerboundPingRequestPacket(now));
    }

    /** Records one server round-trip sample from a ping reply ({@code sentAt} is the Util.getMillis() stamp sent). */
    public static void recordPingSample(long sentAt) {
        // Both stamps come from Util.getMillis(), so the difference is the round trip in ms.
        long rtt = Util.getMillis() - sentAt;
        // Negative values and anything over 30 s are dropped and leave the average unchanged.
        if (rtt < 0 || rtt > 30000) return;
        synchronized (rttSamples) {
            // Ring-buffer write: the fifth sample overwrites slot 0 and moves the index to 1.
            rttSamples[sampleIndex] = rtt;
            sampleIndex = (sampleIndex + 1) % rttSamples.length;
            sampleCount = Math.min(sampleCount + 1, rttSamples.length);
            long sum = 0;
            // Summing the first sampleCount slots works because slots fill in order from 0 until
            // all four are used, and after that every slot holds a live sample.
            for (int i = 0; i < sampleCount; i++) {
                sum += rttSamples[i];
            }
            // The mean is rounded to the nearest ms: samples 40, 45 and 52 give 137 / 3 = 45.67,
            // shown as 46.
            latencyMs = (int) Math.round((double) sum / sampleCount);
            lastSampleTime = Util.getMillis();
        }
    }

    /** Smoothed server round-trip in milliseconds, or -1 when nothing is known. */
    public static int getPingMs() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.getConnection() == null || mc.player == null) {
            return -1;
        }
        // Prefer the smoothed round-trip from the ping requests. Only fall back to
        // the tab-list ping if no sample arrived for ten seconds.
        if (latencyMs >= 0 && Util.getMillis() - lastSampleTime < 10000) {
            return latencyMs;
        }
        PlayerInfo info = mc.getConnection().getPlayerInfo(mc.player.getUUID());
        // Falls back to -1 when the player has no tab-list entry.
        return info == null ? -1 : info.getLatency();
    }

    /** Live entry point: renders the panel at (x, y) with the live scale. */
    public static void renderAt(GuiGraphicsExtractor graphics, float x, float y) {
        renderScaled(graphics, x, y, getScale()); // anchor is the top-left
    }

    /**
     * Draws the shared FPS + ping panel. The whole panel is scaled about its top-left
     * anchor (x, y): {@code s} is the total absolute scale. Each enabled stat is a
     * column inside one rounded background, colour-graded against 60/30 fps and
     * 80/150 ms thresholds.
     */
    public static void renderScaled(GuiGraphicsExtractor graphics, float x, float y, float s) {
        Minecraft mc = Minecraft.getInstance();
        // The width is at least one column so the "Nothing on" hint has room; with both stats on,
        // w = 184 before scaling.
        int n = Math.max(1, countEnabledStats());
        int w = n * MODULE_WIDTH;

        Matrix3x2fStack p = graphics.pose();
        // Everything below is in panel-local units; the matching popMatrix at the end restores the
        // caller's transform.
        p.pushMatrix();
        p.translate(x, y);
        // Translating before scaling keeps (x, y) as the unscaled screen anchor, and only the
        // panel contents grow or shrink around it.
        p.scale(s);

        // Shared panel background + thin border, drawn around all stat columns.
        ColorUtil.fillRoundedBordered(graphics, 0, 0, w, MODULE_HEIGHT, 12,
                0xE60B0F18, 0x40FFFFFF);

        // Nothing turned on: say so instead of leaving an empty panel.
        if (countEnabledStats() == 0) {
            ColorUtil.drawCenteredText(graphics, "Nothing on",
                    w / 2.0F, MODULE_HEIGHT / 2.0F, 10.5F, 0xFF8A93A6, ColorUtil.LABEL_FONT);
        }

        // sx is the left edge of the next column; the ping column moves right by one width only
        // when the FPS column was drawn.
        int sx = 0;
        if (ClientSettings.statsFps) {
            int fps = mc.getFps();
            // 60 fps or more is good, 30–59 is a warning, and below 30 is bad.
            int gc = fps >= 60 ? GOOD_COLOR : fps >= 30 ? WARN_COLOR : BAD_COLOR;
            drawStat(graphics, sx, "FPS", Integer.toString(fps), "", gc);
            sx += MODULE_WIDTH;
        }
        if (ClientSettings.statsPing) {
            if (sx > 0) {
                // The divider is 1 unit wide and inset 11 units from the top and bottom, so it is
                // 28 units tall in the 50-unit panel.
                ColorUtil.fillRect(graphics, sx, 11, 1, MODULE_HEIGHT - 22, 0x26ffffff); // divider between stats
            }
            int ping = getPingMs();
            // An unknown ping (-1) shows "--" with no unit in the grey label colour. Otherwise
            // under 80 ms is good, 80–149 is a warning and 150 or more is bad.
            drawStat(graphics, sx, "PING", ping < 0 ? "--" : Integer.toString(ping), ping < 0 ? "" : "ms",
                    ping < 0 ? 0xFF8A93A6 : ping < 80 ? GOOD_COLOR : ping < 150 ? WARN_COLOR : BAD_COLOR);
        }

        p.popMatrix();
    }

    // Draws one stat column at horizontal offset x (a status dot + its text inside a
    // MODULE_WIDTH-wide slot), in the shared panel's local space.
    private static void drawStat(GuiGraphicsExtractor graphics, int x, String label, String value, String unit, int color) {
        // Fixed offsets in the 50-unit-tall panel: the dot and label sit on y = 16 and the value
        // on y = 34.
        ColorUtil.fillCircle(graphics, x + 18.0F, 16.0F, 3.0F, color);
        ColorUtil.drawText(graphics, label, x + 26.0F, 16.0F, 9.5F, 0xFF8A93A6, ColorUtil.LABEL_FONT);
        ColorUtil.drawText(graphics, value, x + 14.0F, 34.0F, 17.0F, 0xffffffff, ColorUtil.HEADING_FONT);
        if (!unit.isEmpty()) {
            // The unit starts 2 units past the value's measured width (value at x + 14, unit at x
            // + 16 + width), so it follows the number at any digit count.
            ColorUtil.drawText(graphics, unit, x + 16.0F + ColorUtil.measureText(value, 17.0F, ColorUtil.HEADING_FONT),
                    36.0F, 10.0F, 0xFF8A93A6, ColorUtil.LABEL_FONT);
        }
    }

    /**
     * Layout hooks for placing and resizing the panel. getScale here reports only the user slider,
     * while the sizes use the absolute PingFpsHud.getScale().
     */
    public static final HudLayout ELEMENT = new HudLayout() {
        @Override public String getLabel() { return "the FPS and ping display"; }
        // The panel spans one MODULE_WIDTH column per enabled stat; at zero columns it
        // still shows the "Nothing on" hint, so report at least one for placement.
        @Override public float getWidth() { return Math.max(1, countEnabledStats()) * MODULE_WIDTH * PingFpsHud.getScale(); }
        @Override public float getHeight() { return MODULE_HEIGHT * PingFpsHud.getScale(); }
        @Override public float getRelX() { return ClientSettings.statsX; }
        @Override public float getRelY() { return ClientSettings.statsY; }
        @Override public void setPosition(float fx, float fy) { ClientSettings.statsX = fx; ClientSettings.statsY = fy; }
        @Override public float getScale() { return ClientSettings.statsScale; }
        @Override public void setScale(float size) { ClientSettings.statsScale = size; }
        // Restores the default position values and a slider of 1.0.
        @Override public void resetLayout() {
            ClientSettings.statsX = 0.010F;
            ClientSettings.statsY = 0.020F;
            ClientSettings.statsScale = 1.00F;
        }
        // Draws at the given coordinates with the live scale, the same as the HUD path.
        @Override public void render(GuiGraphicsExtractor graphics, float x, float y) { renderAt(graphics, x, y); }
    };
}
