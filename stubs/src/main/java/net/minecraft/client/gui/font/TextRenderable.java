/* Stand-in for Minecraft's TextRenderable: one glyph quad (or effect) of prepared text. */
package net.minecraft.client.gui.font;

import org.joml.Matrix4f;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.rendertype.RenderType;

public interface TextRenderable {
    void render(Matrix4f pose, VertexConsumer consumer, int light, boolean flat);
    RenderType renderType(Font.DisplayMode mode);

    interface Styled extends TextRenderable {}
}
