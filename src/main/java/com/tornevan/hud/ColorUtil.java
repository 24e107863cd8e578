/*
 * GUI drawing, text and colour helpers for the HUD elements and screens. Everything draws through
 * GuiGraphicsExtractor: shapes are built from fill/fillGradient scanlines, text is the font's 9 px
 * line scaled to the asked pixel height, textures go through blit. Colours are packed ARGB.
 */
package com.tornevan.hud;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;

import org.joml.Matrix3x2fStack;

public final class ColorUtil {

    /**
     * Static state shared with every fill and text draw: their alpha is multiplied by it. Callers
     * save it, multiply their fade into it and restore it, so fades nest. Tinted texture draws
     * leave it to the caller, who multiplies it into the tint.
     */
    public static float globalAlpha = 1f;

    // UI fonts, in the tornevan namespace; one per role.
    public static final Identifier HEADING_FONT = fontId("poppins_bold");
    public static final Identifier FONT_REGULAR = fontId("poppins_regular");
    public static final Identifier LABEL_FONT = fontId("poppins_medium");
    public static final Identifier VALUE_FONT = fontId("poppins_semibold");
    public static final Identifier FONT_LIGHT = fontId("poppins_light");
    /** The wordmark letters on the licence screen. */
    public static final Identifier logoFont = fontId("logo");
    /** A font vanilla renders itself (the world-space lyrics go through vanilla Font). */
    public static final Identifier DEFAULT_FONT = Identifier.withDefaultNamespace("default");

    private ColorUtil() {
    }

    /** The id of the font {@code name} in the tornevan namespace. */
    public static Identifier fontId(String name) {
        return Identifier.fromNamespaceAndPath("tornevan", name);
    }

    // ---- text ----

    private static Component styled(String text, Identifier font) {
        return Component.literal(text).withStyle(Style.EMPTY.withFont(new FontDescription.Resource(font)));
    }

    /** Width in pixels of {@code text} drawn {@code size} pixels high in {@code font}. */
    public static float measureText(String text, float size, Identifier font) {
        Font f = Minecraft.getInstance().font;
        return f.width(styled(text, font)) * size / f.lineHeight;
    }

    /** Text with its left edge at x and the middle of its line at y, {@code size} pixels high. */
    public static void drawText(GuiGraphicsExtractor g, String text, float x, float y, float size, int argb, Identifier font) {
        int color = fade(argb);
        if ((color >>> 24) == 0) return;
        Font f = Minecraft.getInstance().font;
        Matrix3x2fStack pose = g.pose();
        pose.pushMatrix();
        pose.translate(x, y - size / 2f);
        pose.scale(size / f.lineHeight);
        g.text(f, styled(text, font), 0, 0, color, false);
        pose.popMatrix();
    }

    /** Text centred on (cx, cy). */
    public static void drawCenteredText(GuiGraphicsExtractor g, String text, float cx, float cy, float size, int argb, Identifier font) {
        drawText(g, text, cx - measureText(text, size, font) / 2f, cy, size, argb, font);
    }

    /** Text with its right edge at x, vertically centred on y. */
    public static void drawTextRight(GuiGraphicsExtractor g, String text, float x, float y, float size, int argb, Identifier font) {
        drawText(g, text, x - measureText(text, size, font), y, size, argb, font);
    }

    /** A single glyph from the icon font, centred on (cx, cy). */
    public static void drawIcon(GuiGraphicsExtractor g, int codepoint, float cx, float cy, float size, int argb) {
        drawCenteredText(g, new String(Character.toChars(codepoint)), cx, cy, size, argb, fontId("icons_extra"));
    }

    // ---- rectangles ----

    public static void fillRect(GuiGraphicsExtractor g, int x, int y, int w, int h, int argb) {
        g.fill(x, y, x + w, y + h, fade(argb));
    }

    public static void fillRoundedRect(GuiGraphicsExtractor g, int x, int y, int w, int h, int r, int argb) {
        roundedRows(g, x, y, w, h, r, argb, true, true);
    }

    /** Only the two top corners rounded. */
    public static void fillRoundedTop(GuiGraphicsExtractor g, int x, int y, int w, int h, int r, int argb) {
        roundedRows(g, x, y, w, h, r, argb, true, false);
    }

    /** Only the two bottom corners rounded. */
    public static void fillRoundedBottom(GuiGraphicsExtractor g, int x, int y, int w, int h, int r, int argb) {
        roundedRows(g, x, y, w, h, r, argb, false, true);
    }

    /** A rounded rectangle with a 1 px border; a fill of 0 draws the outline only. */
    public static void fillRoundedBordered(GuiGraphicsExtractor g, int x, int y, int w, int h, int r, int fillArgb, int borderArgb) {
        if (w <= 0 || h <= 0) return;
        r = radius(w, h, r);
        int fill = fade(fillArgb), border = fade(borderArgb);
        int ir = radius(w - 2, h - 2, r - 1);
        for (int j = 0; j < h; j++) {
            int o = inset(j, h, r, true, true);
            if (j == 0 || j == h - 1 || w <= 2) {
                g.fill(x + o, y + j, x + w - o, y + j + 1, border);
                continue;
            }
            // The inner edge is one pixel in from the outer one, never closer than the outer edge.
            int i = Math.max(o + 1, 1 + inset(j - 1, h - 2, ir, true, true));
            g.fill(x + o, y + j, x + i, y + j + 1, border);
            g.fill(x + w - i, y + j, x + w - o, y + j + 1, border);
            if (w - 2 * i > 0) g.fill(x + i, y + j, x + w - i, y + j + 1, fill);
        }
    }

    private static void roundedRows(GuiGraphicsExtractor g, int x, int y, int w, int h, int r, int argb, boolean top, boolean bottom) {
        if (w <= 0 || h <= 0) return;
        r = radius(w, h, r);
        int color = fade(argb);
        int from = top ? r : 0, to = bottom ? h - r : h;
        for (int j = 0; j < from; j++) {
            int o = inset(j, h, r, top, bottom);
            g.fill(x + o, y + j, x + w - o, y + j + 1, color);
        }
        if (to > from) g.fill(x, y + from, x + w, y + to, color);
        for (int j = Math.max(to, from); j < h; j++) {
            int o = inset(j, h, r, top, bottom);
            g.fill(x + o, y + j, x + w - o, y + j + 1, color);
        }
    }

    private static int radius(int w, int h, int r) {
        return Math.max(0, Math.min(r, Math.min(w, h) / 2));
    }

    // How far row j of an h-row shape with corner radius r is cut in at each side.
    private static int inset(int j, int h, int r, boolean top, boolean bottom) {
        if (r <= 0) return 0;
        float dy;
        if (top && j < r) dy = r - (j + 0.5f);
        else if (bottom && j >= h - r) dy = j + 0.5f - (h - r);
        else return 0;
        return Math.round(r - (float) Math.sqrt(Math.max(0f, r * r - dy * dy)));
    }

    // ---- gradients ----

    /** Left colour at the left edge to right colour at the right edge. */
    public static void fillHorizontalGradient(GuiGraphicsExtractor g, int x, int y, int w, int h, int leftArgb, int rightArgb) {
        for (int i = 0; i < w; i++) {
            g.fill(x + i, y, x + i + 1, y + h, fade(blendColors(leftArgb, rightArgb, (i + 0.5f) / w)));
        }
    }

    /** Top colour at the top edge to bottom colour at the bottom edge. */
    public static void fillVerticalGradient(GuiGraphicsExtractor g, int x, int y, int w, int h, int topArgb, int bottomArgb) {
        g.fillGradient(x, y, x + w, y + h, fade(topArgb), fade(bottomArgb));
    }

    /** A rounded rectangle with a vertical gradient. */
    public static void fillGradientRounded(GuiGraphicsExtractor g, int x, int y, int w, int h, int r, int topArgb, int bottomArgb) {
        if (w <= 0 || h <= 0) return;
        r = radius(w, h, r);
        for (int j = 0; j < h; j++) {
            if (j == r && h - r > r) {
                // The straight middle band in one gradient fill.
                g.fillGradient(x, y + r, x + w, y + h - r,
                        fade(blendColors(topArgb, bottomArgb, (float) r / h)),
                        fade(blendColors(topArgb, bottomArgb, (float) (h - r) / h)));
                j = h - r - 1;
                continue;
            }
            int o = inset(j, h, r, true, true);
            g.fill(x + o, y + j, x + w - o, y + j + 1, fade(blendColors(topArgb, bottomArgb, (j + 0.5f) / h)));
        }
    }

    // ---- shapes ----

    public static void fillCircle(GuiGraphicsExtractor g, float cx, float cy, float radius, int argb) {
        fillEllipse(g, cx, cy, radius, radius, argb);
    }

    /** A petal: an ellipse {@code size} long and 0.6 of that wide, centred on (x, y). */
    public static void drawPetal(GuiGraphicsExtractor g, float x, float y, float size, int argb) {
        fillEllipse(g, x, y, size / 2f, size * 0.3f, argb);
    }

    private static void fillEllipse(GuiGraphicsExtractor g, float cx, float cy, float rx, float ry, int argb) {
        if (rx <= 0f || ry <= 0f) return;
        int color = fade(argb);
        int y0 = (int) Math.floor(cy - ry), y1 = (int) Math.ceil(cy + ry);
        for (int row = y0; row < y1; row++) {
            float dy = (row + 0.5f - cy) / ry;
            if (dy * dy >= 1f) continue;
            float half = rx * (float) Math.sqrt(1f - dy * dy);
            int x0 = Math.round(cx - half), x1 = Math.round(cx + half);
            if (x1 > x0) g.fill(x0, row, x1, row + 1, color);
        }
    }

    // ---- textures ----

    /** The whole texture (texW x texH pixels) scaled into w x h, faded by globalAlpha. */
    public static void drawTexture(GuiGraphicsExtractor g, Identifier tex, int x, int y, int w, int h, int texW, int texH) {
        g.blit(RenderPipelines.GUI_TEXTURED, tex, x, y, 0f, 0f, w, h, texW, texH, texW, texH, fade(0xFFFFFFFF));
    }

    /** The whole texture scaled into w x h and multiplied by the tint; the caller fades the tint. */
    public static void drawImageTinted(GuiGraphicsExtractor g, Identifier tex, int x, int y, int w, int h, int texW, int texH, int tintArgb) {
        g.blit(RenderPipelines.GUI_TEXTURED, tex, x, y, 0f, 0f, w, h, texW, texH, texW, texH, tintArgb);
    }

    /** Fills w x h keeping the srcW x srcH texture's aspect ratio, cropping the overflow evenly. */
    public static void drawCoverTexture(GuiGraphicsExtractor g, Identifier tex, int x, int y, int w, int h, int srcW, int srcH) {
        float scale = Math.max((float) w / srcW, (float) h / srcH);
        int regionW = Math.min(srcW, Math.round(w / scale)), regionH = Math.min(srcH, Math.round(h / scale));
        g.blit(RenderPipelines.GUI_TEXTURED, tex, x, y, (srcW - regionW) / 2f, (srcH - regionH) / 2f,
                w, h, regionW, regionH, srcW, srcH, fade(0xFFFFFFFF));
    }

    // ---- colour math ----

    /** The colour with its alpha multiplied by {@code alpha} (0..1). */
    public static int withAlpha(int argb, float alpha) {
        float k = Math.max(0f, Math.min(1f, alpha));
        int a = Math.round(((argb >>> 24) & 0xFF) * k);
        return (a << 24) | (argb & 0xFFFFFF);
    }

    /** Each channel, alpha included, moved the fraction t from {@code from} toward {@code to}. */
    public static int blendColors(int from, int to, float t) {
        int out = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int a = (from >>> shift) & 0xFF, b = (to >>> shift) & 0xFF;
            out |= (Math.round(a + (b - a) * t) & 0xFF) << shift;
        }
        return out;
    }

    /** The colour darkened to the fraction k of its brightness; alpha unchanged. */
    public static int mix(int argb, float k) {
        return blendColors(argb & 0xFF000000, argb, k);
    }

    // Alpha multiplied by globalAlpha.
    private static int fade(int argb) {
        return globalAlpha >= 1f ? argb : withAlpha(argb, globalAlpha);
    }
}
