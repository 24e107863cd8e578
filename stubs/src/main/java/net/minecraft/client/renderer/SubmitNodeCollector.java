/* Stand-in for Minecraft's SubmitNodeCollector: where world renderers submit what is to be drawn. */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.rendertype.RenderType;

public interface SubmitNodeCollector {
    interface CustomGeometryRenderer { void render(PoseStack.Pose pose, VertexConsumer consumer); }

    void submitCustomGeometry(PoseStack poseStack, RenderType renderType, CustomGeometryRenderer renderer);

    /** A model part (and its children) posed by {@code poseStack}, drawn with {@code renderType}. */
    void submitModelPart(net.minecraft.client.model.geom.ModelPart part, PoseStack poseStack, RenderType renderType,
            int lightCoords, int overlayCoords, net.minecraft.client.renderer.texture.TextureAtlasSprite sprite);
}
