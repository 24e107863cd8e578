/* Stand-in for Minecraft's LivingEntity. */
package net.minecraft.world.entity;

import java.util.UUID;

public class LivingEntity extends Entity {
    public float yBodyRot;
    public LivingEntity(UUID uuid) { super(uuid); }
}
