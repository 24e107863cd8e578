/* Stand-in for Fabric API's KeyMappingHelper: mod key mappings join the game's options. */
package net.fabricmc.fabric.api.client.keymapping.v1;

import net.minecraft.client.KeyMapping;

public final class KeyMappingHelper {
    private KeyMappingHelper() {}
    public static KeyMapping registerKeyMapping(KeyMapping mapping) {
        if (!KeyMapping.ALL.contains(mapping)) KeyMapping.ALL.add(mapping);
        return mapping;
    }
}
