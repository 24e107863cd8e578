/* Stand-in for Minecraft's ModelPart: boxes and named children, posed relative to the parent. */
package net.minecraft.client.model.geom;

import java.util.List;
import java.util.Map;

public class ModelPart {
    /** One box: origin, size and texture offset, in model pixels. */
    public record Cube(float x, float y, float z, float w, float h, float d, int u, int v) {}

    public final List<Cube> cubes;
    public final Map<String, ModelPart> children;
    public float x, y, z, xRot, yRot, zRot;
    public boolean visible = true;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.cubes = cubes;
        this.children = children;
    }

    public ModelPart getChild(String name) {
        ModelPart p = children.get(name);
        if (p == null) throw new java.util.NoSuchElementException("Can't find part " + name);
        return p;
    }

    public void loadPose(PartPose pose) {
        x = pose.x(); y = pose.y(); z = pose.z(); xRot = pose.xRot(); yRot = pose.yRot(); zRot = pose.zRot();
    }

    /** Moves the pose to this part's pivot (model pixels are 1/16 block) and turns it by its rotation. */
    public void translateAndRotate(com.mojang.blaze3d.vertex.PoseStack poseStack) {
        poseStack.translate(x / 16.0f, y / 16.0f, z / 16.0f);
        if (xRot != 0 || yRot != 0 || zRot != 0) {
            poseStack.mulPose(new org.joml.Quaternionf().rotationZYX(zRot, yRot, xRot));
        }
    }

    /** Boxes of this part and all its children. */
    public int cubeCount() {
        int n = cubes.size();
        for (ModelPart c : children.values()) n += c.cubeCount();
        return n;
    }
}
