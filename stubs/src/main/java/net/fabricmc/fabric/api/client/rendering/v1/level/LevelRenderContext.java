/* Stand-in for Fabric API's LevelRenderContext: what a world-render callback is given. */
package net.fabricmc.fabric.api.client.rendering.v1.level;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;

public interface LevelRenderContext {
    PoseStack poseStack();
    SubmitNodeCollector submitNodeCollector();
}
