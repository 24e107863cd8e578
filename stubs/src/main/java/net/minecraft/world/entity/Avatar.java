/* Stand-in for Minecraft's Avatar (players and mannequins). */
package net.minecraft.world.entity;

import java.util.UUID;

public class Avatar extends LivingEntity {
    public Avatar(UUID uuid) { super(uuid); }
}
