/*
 * Restyles the scoreboard within one frame. begin decides whether restyling is on and pushes a
 * scale about the right edge. beginRegion records the header box, fillRegion draws the body and
 * the recorded header in the colours of the chosen mode, and end pops the matrix. Every x passed
 * through these helpers moves left by headIndent() to make room for the player's face. All state
 * is static and shared across calls, so begin and end must be paired within a frame.
 */
package com.tornevan.hud;

import java.awt.Color;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.PlayerFaceExtractor;
import net.minecraft.network.chat.Component;

import org.joml.Matrix3x2fStack;

/**
 * Render-time restyling of the scoreboard panel: scales it about the right edge, shifts it left to make
 * room for an optional head icon and recolours its fills according to the chosen background mode.
 */
public final class ThemeRegion {

    private ThemeRegion() {}

    // ---- region state (consumed synchronously on the render thread) ----

    /** Background modes, indexed by the background setting. */
    public static final String[] MODES = { "Default", "Theme", "Custom", "Clear" };

    /**
     * Header box after the left shift, kept as position and size for the fills that follow.
     */
    private static int rx, ry, rw, rh;          // header box: top-left, width, height
    /** Header colour of the current region. */
    private static int rHeader;
    /** Whether a header region has been recorded in this frame. */
    private static boolean inRegion = false;
    /** Whether restyling is active for the current frame. */
    private static boolean active = false;
    public static boolean isActive() { return active; }

    /** Starts a frame of the panel: decides whether restyling is active and pushes its scale. */
    public static void begin(GuiGraphicsExtractor g) {
        // Restyling is off unless License.isUsable() is true and sbDonut is false; end reads the
        // same flag, so its pop matches this push.
        active = License.isUsable() && !ClientSettings.sbDonut;
        if (!active) return;

        Matrix3x2fStack p = g.pose();
        p.pushMatrix();
        float s = ClientSettings.sbScale;
        // At s = 0.8, a point on the right edge stays put and one 100 px left of it ends up 80 px
        // left, so the panel shrinks toward the right edge.
        if (s != 1f) { // scale about the right edge, vertically centred
            float cx = g.guiWidth(), cy = g.guiHeight() / 2f;
            p.translate(cx, cy);
            p.scale(s);
            p.translate(-cx, -cy);
        }
        // Clears the previous frame's header so its box is not drawn again.
        inRegion = false; // no region pending for this frame
    }

    public static void end(GuiGraphicsExtractor g) {
        if (!active) return; // begin() pushed nothing, nothing to undo
        g.pose().popMatrix();
    }

    /** Records the header box (shifted left by {@link #headIndent()}) and its colour for the following fills. */
    public static void beginRegion(GuiGraphicsExtractor g, int x0, int y0, int x1, int y1, int color) {
        // Only the left edge moves, so the box widens by the indent to cover the head.
        x0 -= headIndent();
        rx = x0; ry = y0; rw = x1 - x0; rh = y1 - y0;
        rHeader = color;
        inRegion = true;
    }

    /** Draws a fill, shifted left by {@link #headIndent()}, in the colours of the chosen background mode;
     *  after {@link #beginRegion} the recorded header box is drawn along with it. */
    public static void fillRegion(GuiGraphicsExtractor g, int x0, int y0, int x1, int y1, int color) {
        // Uses the same left shift as beginRegion, so the body and the header line up.
        x0 -= headIndent();
        int body = bodyColor(color);
        int header = titleColor(inRegion ? rHeader : color);
        // Mode 3 draws nothing; any other value, including an out-of-range one, takes the default
        // branch.
        switch (ClientSettings.sbBackground) {
            case 3 -> { /* transparent: no background drawn */ } // (Clear)
            default -> {
                // inRegion stays set until the next frame's begin().
                int top = inRegion ? Math.min(ry, y0) : y0;
                // With square corners, the header box and the body are two plain fills, header
                // first.
                if (!ClientSettings.sbRounded) {
                    if (inRegion) g.fill(rx, ry, rx + rw, ry + rh, header);
                    g.fill(x0, y0, x1, y1, body);
                } else if (!inRegion) {
                    // Without a header, the body is one box with all corners rounded.
                    ColorUtil.fillRoundedRect(g, x0, top, x1 - x0, y1 - top, RADIUS, body);
                } else { // the header box in the header colour, the body below it
                    // With a header, its top corners and the body's bottom corners are rounded, so
                    // the two form one panel.
                    ColorUtil.fillRoundedTop(g, rx, ry, rw, rh, RADIUS, header);
                    ColorUtil.fillRoundedBottom(g, x0, y0, x1 - x0, y1 - y0, RADIUS, body);
                }
            }
        }
    }

    /** Body fill colour for the chosen background mode. */
    private static int bodyColor(int vanilla) {
        return switch (ClientSettings.sbBackground) {
            // Theme mode is a dark base blended 35% toward the accent colour, at 55% alpha.
            case 1 -> ColorUtil.withAlpha(ColorUtil.blendColors(0xFF0B0A10, AccentColors.accentColor(), 0.35f), 0.55f);
            case 2 -> themeColor(ClientSettings.sbOpacity);
            // Default, Clear and unknown modes keep the caller's colour.
            default -> vanilla;
        };
    }

    /** Header fill colour for the chosen background mode; in the custom mode one step more opaque than
     *  {@link #bodyColor}. */
    private static int titleColor(int vanilla) {
        return switch (ClientSettings.sbBackground) {
            case 1 -> ColorUtil.withAlpha(AccentColors.shadedAccent(), 0.75f);
            // Capped at 1, e.g. an opacity of 0.9 gives 1.0 for the header.
            case 2 -> themeColor(Math.min(1f, ClientSettings.sbOpacity + 0.15f));
            default -> vanilla;
        };
    }

    /** Draws text shifted left by {@link #headIndent()}. */
    public static void drawText(GuiGraphicsExtractor g, Font font, Component text, int x, int y, int color, boolean shadow) {
        g.text(font, text, x - headIndent(), y, color, shadow);
    }

    private static final int RADIUS = 3; // panel corner radius

    /** Horizontal room reserved for the head icon. */
    private static final int HEAD_INDENT = 10;

    /** {@link #HEAD_INDENT} while the head icon is enabled and a player exists, else 0. */
    public static int headIndent() {
        // Returns 0 when the head icon is off or no player exists, which removes every shift
        // above.
        return ClientSettings.sbHead && Minecraft.getInstance().player != null
                ? HEAD_INDENT : 0;
    }

    /** Draws text, preceded by the player's face when the head icon is enabled. */
    public static void drawTextWithHead(GuiGraphicsExtractor g, Font font,
                                        Component text, int x, int y, int color, boolean shadow) {
        if (ClientSettings.sbHead) {
            Minecraft mc = Minecraft.getInstance();
            if (mc.player != null) {
                g.pose().pushMatrix();
                g.pose().translate(0f, -0.5f); // lift the face half a pixel
                // The 8 px face fills the 10 px reserved left of x, leaving a 2 px gap; the text
                // itself is drawn at x, unshifted.
                PlayerFaceExtractor.extractRenderState(g, mc.player.getSkin(), x - HEAD_INDENT, y, 8);
                g.pose().popMatrix();
            }
        }
        g.text(font, text, x, y, color, shadow);
    }

    /** A translucent theme colour for the panel (hue from the settings, 0..1). */
    public static int themeColor(float opacity) {
        // HSB with saturation 0.75 and brightness 0.55; the mask drops the alpha byte that
        // HSBtoRGB sets.
        int rgb = Color.HSBtoRGB(ClientSettings.sbHue, 0.75f, 0.55f) & 0xFFFFFF;
        // Opacity is clamped to 0..1 and rounded, e.g. 0.5 gives an alpha of 128.
        int a = Math.round(Math.max(0f, Math.min(1f, opacity)) * 255f) << 24;
        return a | rgb;
    }
}
