/*
 * Stand-in for Minecraft's SubmitNodeStorage. Not a renderer: it runs each submitted geometry
 * callback into a vertex counter and keeps, per submission, the render type and the vertices,
 * so the console can print a summary of what the world submitted this frame.
 */
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.rendertype.RenderType;

public class SubmitNodeStorage implements SubmitNodeCollector {
    public record Submission(String kind, RenderType renderType, int vertices, List<Integer> colors, String detail) {}

    public final List<Submission> submissions = new ArrayList<>();

    @Override
    public void submitCustomGeometry(PoseStack poseStack, RenderType renderType, CustomGeometryRenderer renderer) {
        Counter c = new Counter();
        renderer.render(poseStack.last(), c);
        submissions.add(new Submission("geometry", renderType, c.vertices, c.colors, ""));
    }

    /** Records a model part: 24 vertices a box, and where the pose puts the part's origin (in blocks). */
    @Override
    public void submitModelPart(net.minecraft.client.model.geom.ModelPart part, PoseStack poseStack, RenderType renderType,
            int lightCoords, int overlayCoords, net.minecraft.client.renderer.texture.TextureAtlasSprite sprite) {
        org.joml.Vector3f at = poseStack.last().pose().getTranslation(new org.joml.Vector3f());
        submissions.add(new Submission("model_part", renderType, 24 * part.cubeCount(), List.of(),
                String.format(java.util.Locale.ROOT, "boxes=%d at=(%.2f, %.2f, %.2f)", part.cubeCount(), at.x, at.y, at.z)));
    }

    /** Counts vertices and keeps the distinct colours written. */
    static final class Counter implements VertexConsumer {
        int vertices;
        final List<Integer> colors = new ArrayList<>();
        @Override public VertexConsumer addVertex(float x, float y, float z) { vertices++; return this; }
        @Override public VertexConsumer setColor(int r, int g, int b, int a) { return setColor(a << 24 | r << 16 | g << 8 | b); }
        @Override public VertexConsumer setColor(int argb) { if (!colors.contains(argb)) colors.add(argb); return this; }
        @Override public VertexConsumer setUv(float u, float v) { return this; }
        @Override public VertexConsumer setUv1(int u, int v) { return this; }
        @Override public VertexConsumer setUv2(int u, int v) { return this; }
        @Override public VertexConsumer setNormal(float x, float y, float z) { return this; }
        @Override public VertexConsumer setLineWidth(float width) { return this; }
    }
}
