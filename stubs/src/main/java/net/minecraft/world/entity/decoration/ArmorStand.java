/* Stand-in for Minecraft's ArmorStand (servers use invisible ones to carry name tags). */
package net.minecraft.world.entity.decoration;

import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;

public class ArmorStand extends LivingEntity {
    public ArmorStand(UUID uuid) { super(uuid); }
}
