/* Stand-in for Minecraft's LayerLightEventListener: the light of one layer at a block. */
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;

public interface LayerLightEventListener {
    int getLightValue(BlockPos pos);
}
