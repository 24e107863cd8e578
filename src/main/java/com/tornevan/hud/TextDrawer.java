/*
 * Draws a chat component into caller-supplied vertex buffers under any matrix. The font prepares
 * the text at the given position and color, then every glyph, effect and other renderable it
 * yields is rendered with the buffer for its render type under the given display mode and light
 * value.
 */
package com.tornevan.hud;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.font.TextRenderable;
import net.minecraft.network.chat.Component;

import org.joml.Matrix4f;

public final class TextDrawer {
    private TextDrawer() { // utility.
    }

    public static void drawText(
            Font font,
            Component text,
            float x,
            float y,
            int color,
            boolean shadow,
            Matrix4f matrix,
            VertexSource buffers,
            Font.DisplayMode mode,
            int light
    ) {
        Font.PreparedText prepared = font.prepareText(text.getVisualOrderText(), x, y, color, shadow, false, 0);
        prepared.visit(new Font.GlyphVisitor() {
            @Override
            public void acceptGlyph(TextRenderable.Styled styled) {
                draw(styled);
            }

            @Override
            public void acceptEffect(TextRenderable renderable) {
                draw(renderable);
            }

            @Override
            public void acceptRenderable(TextRenderable renderable) {
                draw(renderable);
            }

            private void draw(TextRenderable renderable) {
                // Each renderable picks its own render type, so glyphs and effects may land in
                // different buffers.
                renderable.render(matrix, buffers.getBuffer(renderable.renderType(mode)), light, false);
            }
        });
    }
}
