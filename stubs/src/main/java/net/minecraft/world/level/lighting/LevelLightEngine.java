/*
 * Stand-in for Minecraft's LevelLightEngine. The stand-in world is open ground under the sky with
 * no light-giving blocks: sky light 15 and block light 0 everywhere.
 */
package net.minecraft.world.level.lighting;

import net.minecraft.world.level.LightLayer;

public class LevelLightEngine {
    public LayerLightEventListener getLayerListener(LightLayer layer) {
        int light = layer == LightLayer.SKY ? 15 : 0;
        return pos -> light;
    }
}
