/* Stand-in for Minecraft's CubeListBuilder. */
package net.minecraft.client.model.geom.builders;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.geom.ModelPart;

public class CubeListBuilder {
    final List<ModelPart.Cube> cubes = new ArrayList<>();
    private int u, v;

    public static CubeListBuilder create() { return new CubeListBuilder(); }
    public CubeListBuilder texOffs(int nu, int nv) { u = nu; v = nv; return this; }
    /**
     * Boxes here carry no mirror flag or inflation, unlike Minecraft's builder, which offers both.
     */
    public CubeListBuilder addBox(float x, float y, float z, float w, float h, float d) {
        cubes.add(new ModelPart.Cube(x, y, z, w, h, d, u, v));
        return this;
    }
}
