/* Stand-in for Minecraft's BindGroupLayouts: the uniform groups the game's pipelines declare. */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.BindGroupLayout;

public final class BindGroupLayouts {
    public static final BindGroupLayout GLOBALS = new BindGroupLayout("GLOBALS");
    public static final BindGroupLayout MATRICES_PROJECTION = new BindGroupLayout("MATRICES_PROJECTION");

    private BindGroupLayouts() {}
}
