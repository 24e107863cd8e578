/*
 * Stand-in for Minecraft's GuiGraphicsExtractor. Not a renderer: it paints the GUI into a
 * BufferedImage with Java2D (fills, gradients, text in an AWT font, textures from NativeImage),
 * honouring the pose (translate/scale/rotate) and the scissor stack. The texture ids each blit
 * was given are kept so the console can report them.
 */
package net.minecraft.client.gui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fStack;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

public class GuiGraphicsExtractor {
    private final BufferedImage image;
    private final Graphics2D g2;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final Deque<Rectangle> scissor = new ArrayDeque<>();
    /** Every texture id a blit was given, in order. */
    public final List<Identifier> blits = new ArrayList<>();
    /** Every string drawn, in order. */
    public final List<String> texts = new ArrayList<>();

    private final int scale;

    public GuiGraphicsExtractor(BufferedImage image, int scale) {
        this.image = image;
        this.scale = scale;
        pose.scale(scale, scale);
        this.g2 = image.createGraphics();
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    }

    public BufferedImage image() { return image; }
    public int guiWidth() { return image.getWidth() / scale; }
    public int guiHeight() { return image.getHeight() / scale; }
    public Matrix3x2fStack pose() { return pose; }

    private Graphics2D prepare() {
        Matrix3x2f m = pose;
        g2.setTransform(new AffineTransform(m.m00(), m.m01(), m.m10(), m.m11(), m.m20(), m.m21()));
        Rectangle clip = scissor.peek();
        if (clip == null) {
            g2.setClip(null);
        } else {
            g2.setTransform(new AffineTransform());
            g2.setClip(clip);
            g2.setTransform(new AffineTransform(m.m00(), m.m01(), m.m10(), m.m11(), m.m20(), m.m21()));
        }
        g2.setComposite(AlphaComposite.SrcOver);
        return g2;
    }

    private static Color color(int argb) { return new Color(argb, true); }

    public void fill(int x1, int y1, int x2, int y2, int argb) {
        Graphics2D g = prepare();
        g.setColor(color(argb));
        g.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    public void fillGradient(int x1, int y1, int x2, int y2, int top, int bottom) {
        Graphics2D g = prepare();
        g.setPaint(new GradientPaint(0, y1, color(top), 0, y2, color(bottom)));
        g.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    public void text(Font font, String text, int x, int y, int argb, boolean shadow) {
        text(font, FormattedCharSequence.forward(text, Style.EMPTY), x, y, argb, shadow);
    }

    public void text(Font font, Component text, int x, int y, int argb, boolean shadow) {
        text(font, text.getVisualOrderText(), x, y, argb, shadow);
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int argb, boolean shadow) {
        if ((argb & 0xFC000000) == 0) return; // vanilla skips (nearly) transparent text
        Graphics2D g = prepare();
        float cx = x;
        StringBuilder all = new StringBuilder();
        for (FormattedCharSequence.Run run : text.runs()) {
            Style s = run.style();
            g.setFont(font.awtFont(s));
            int c = s.getColor() != null ? (argb & 0xFF000000) | s.getColor().getValue() : argb;
            if (shadow) {
                g.setColor(color((c & 0xFF000000) | ((c & 0xFCFCFC) >> 2)));
                g.drawString(run.text(), cx + 1, y + 8);
            }
            g.setColor(color(c));
            g.drawString(run.text(), cx, y + 7);
            cx += g.getFontMetrics().stringWidth(run.text());
            all.append(run.text());
        }
        texts.add(all.toString());
    }

    public void blit(RenderPipeline pipeline, Identifier tex, int x, int y, float u, float v, int w, int h, int texW, int texH) {
        blit(pipeline, tex, x, y, u, v, w, h, w, h, texW, texH, -1);
    }

    public void blit(RenderPipeline pipeline, Identifier tex, int x, int y, float u, float v, int w, int h,
                     int regionW, int regionH, int texW, int texH) {
        blit(pipeline, tex, x, y, u, v, w, h, regionW, regionH, texW, texH, -1);
    }

    public void blit(RenderPipeline pipeline, Identifier tex, int x, int y, float u, float v, int w, int h,
                     int regionW, int regionH, int texW, int texH, int tint) {
        blits.add(tex);
        NativeImage img = Minecraft.getInstance().getTextureManager().getTexture(tex).image();
        if (img == null || w <= 0 || h <= 0) return;
        // UVs are in texW x texH units; map them onto the image's own pixel size.
        double sx = img.getWidth() / (double) texW, sy = img.getHeight() / (double) texH;
        int sx1 = (int) Math.round(u * sx), sy1 = (int) Math.round(v * sy);
        int sx2 = (int) Math.round((u + regionW) * sx), sy2 = (int) Math.round((v + regionH) * sy);
        Graphics2D g = prepare();
        // Only the alpha byte of tint is used, as one opacity for the whole image, and the
        // pipeline is ignored; Minecraft multiplies each texel by the full ARGB tint and draws
        // through the given pipeline.
        float alpha = ((tint >>> 24) & 0xFF) / 255f;
        if (alpha < 1f) g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
        g.drawImage(img.bufferedImage(), x, y, x + w, y + h, sx1, sy1, sx2, sy2, null);
    }

    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int w, int h) {
        Identifier tex = Identifier.fromNamespaceAndPath(sprite.getNamespace(), "textures/gui/sprites/" + sprite.getPath() + ".png");
        if (Minecraft.getInstance().getTextureManager().isMissing(tex)) {
            // Vanilla's sprite art is not shipped: a plain grey box stands in for it.
            blits.add(tex);
            fill(x, y, x + w, y + h, 0xFF202020);
            fill(x + 1, y + 1, x + w - 1, y + h - 1, sprite.getPath().contains("disabled") ? 0xFF404040
                    : sprite.getPath().contains("highlighted") ? 0xFF8A8A8A : 0xFF6A6A6A);
            return;
        }
        // The PNG is stretched over the whole box, so the nine-slice or tiled scaling Minecraft
        // applies from a sprite's metadata does not happen here.
        blit(pipeline, tex, x, y, 0, 0, w, h, 1, 1, 1, 1, -1);
    }

    public void enableScissor(int x1, int y1, int x2, int y2) {
        java.awt.geom.Point2D a = toScreen(x1, y1), b = toScreen(x2, y2);
        Rectangle r = new Rectangle((int) Math.min(a.getX(), b.getX()), (int) Math.min(a.getY(), b.getY()),
                (int) Math.abs(b.getX() - a.getX()), (int) Math.abs(b.getY() - a.getY()));
        Rectangle outer = scissor.peek();
        scissor.push(outer == null ? r : outer.intersection(r));
    }

    /**
     * Popping an empty stack does nothing here, while Minecraft throws an IllegalStateException on
     * scissor stack underflow.
     */
    public void disableScissor() { scissor.poll(); }

    private java.awt.geom.Point2D toScreen(float x, float y) {
        org.joml.Vector2f v = pose.transformPosition(new org.joml.Vector2f(x, y));
        return new java.awt.geom.Point2D.Float(v.x, v.y);
    }
}
