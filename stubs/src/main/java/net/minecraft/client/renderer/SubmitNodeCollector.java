/* Stand-in for Minecraft's SubmitNodeCollector: where world renderers submit what is to be drawn. */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.rendertype.RenderType;

public interface SubmitNodeCollector {
    interface CustomGeometryRenderer { void render(PoseStack.Pose pose, VertexConsumer consumer); }

    void submitCustomGeometry(PoseStack poseStack, RenderType renderType, CustomGeometryRenderer renderer);
}
