/*
 * Stand-in for Minecraft's Font. Every draw and measure resolves the font of each styled run
 * through getGlyphSource (the mixin target), then uses an AWT font at a 9 px line height.
 * The ids it resolved are kept so the console can report them.
 */
package net.minecraft.client.gui;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.LinkedHashSet;
import java.util.Set;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.gui.font.GlyphSource;
import net.minecraft.client.gui.font.TextRenderable;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    public final int lineHeight = 9;
    /** Font ids resolved since the console last asked. */
    public final Set<String> resolved = new LinkedHashSet<>();
    private static final Graphics2D MEASURE = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();

    /**
     * Picks SansSerif or Monospaced, plain or bold, by words in the id, where the game draws the
     * glyphs that the id's font definition loads.
     */
    public GlyphSource getGlyphSource(FontDescription desc) {
        String id = desc instanceof FontDescription.Resource r ? r.id().toString() : String.valueOf(desc);
        resolved.add(id);
        boolean bold = id.contains("bold") || id.contains("semi") || id.contains("heading");
        return new GlyphSource(desc, new java.awt.Font(id.contains("mono") ? "Monospaced" : "SansSerif",
                bold ? java.awt.Font.BOLD : java.awt.Font.PLAIN, 9));
    }

    public java.awt.Font awtFont(Style style) {
        java.awt.Font f = getGlyphSource(style.getFont()).awtFont();
        return style.isBold() ? f.deriveFont(java.awt.Font.BOLD) : f;
    }

    public int width(String text) { return width(FormattedCharSequence.forward(text, Style.EMPTY)); }
    public int width(Component text) { return width(text.getVisualOrderText()); }
    /**
     * Sums AWT string widths per run, so results can differ from the game's per-glyph advances.
     */
    public int width(FormattedCharSequence text) {
        int w = 0;
        for (FormattedCharSequence.Run run : text.runs()) {
            synchronized (MEASURE) {
                w += MEASURE.getFontMetrics(awtFont(run.style())).stringWidth(run.text());
            }
        }
        return w;
    }

    public enum DisplayMode { NORMAL, SEE_THROUGH, POLYGON_OFFSET }

    public interface PreparedText { void visit(GlyphVisitor visitor); }

    public interface GlyphVisitor {
        void acceptGlyph(TextRenderable.Styled glyph);
        default void acceptEffect(TextRenderable effect) {}
        default void acceptRenderable(TextRenderable renderable) {}
    }

    /** Text laid out for the world: one quad per character, in the font's own render type. */
    public PreparedText prepareText(FormattedCharSequence text, float x, float y, int color, boolean shadow,
                                    boolean includeEmpty, int backgroundColor) {
        // Shadow, includeEmpty and backgroundColor are ignored here; the game draws the shadow and
        // background these arguments ask for.
        StringBuilder all = new StringBuilder();
        for (FormattedCharSequence.Run run : text.runs()) all.append(run.text());
        preparedTexts.add(all.toString());
        return visitor -> {
            float cx = x;
            for (FormattedCharSequence.Run run : text.runs()) {
                Identifier fontId = ((FontDescription.Resource) getGlyphSource(run.style().getFont()).description()).id();
                for (int i = 0; i < run.text().length(); i++) {
                    float gx = cx;
                    int w = width(run.text().substring(i, i + 1));
                    int argb = run.style().getColor() != null ? (color & 0xFF000000) | run.style().getColor().getValue() : color;
                    visitor.acceptGlyph(new TextRenderable.Styled() {
                        @Override public void render(Matrix4f pose, VertexConsumer vc, int light, boolean flat) {
                            float[][] corners = {{gx, y}, {gx, y + lineHeight}, {gx + w, y + lineHeight}, {gx + w, y}};
                            for (float[] c : corners) {
                                Vector3f p = pose.transformPosition(c[0], c[1], 0, new Vector3f());
                                // UVs stay at 0,0 here; the game samples each glyph's place in its
                                // font texture.
                                vc.addVertex(p.x, p.y, p.z).setColor(argb).setUv(0, 0).setUv2(light & 0xFFFF, light >>> 16);
                            }
                        }
                        @Override public RenderType renderType(DisplayMode mode) {
                            Identifier tex = Identifier.fromNamespaceAndPath(fontId.getNamespace(), "font/" + fontId.getPath());
                            return switch (mode) {
                                case SEE_THROUGH -> RenderTypes.textSeeThrough(tex);
                                case POLYGON_OFFSET -> RenderTypes.textPolygonOffset(tex);
                                default -> RenderTypes.text(tex);
                            };
                        }
                    });
                    cx += w;
                }
            }
        };
    }

    /** Every text prepared for the world since the console last asked. */
    public final java.util.List<String> preparedTexts = new java.util.ArrayList<>();

    public String plainSubstrByWidth(String text, int maxWidth) {
        int end = text.length();
        while (end > 0 && width(text.substring(0, end)) > maxWidth) end--;
        return text.substring(0, end);
    }
}
