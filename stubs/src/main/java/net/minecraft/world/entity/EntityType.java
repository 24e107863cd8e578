/* Stand-in for Minecraft's EntityType: the kind of an entity (only the player here). */
package net.minecraft.world.entity;

public final class EntityType<T extends Entity> {
    public static final EntityType<net.minecraft.world.entity.player.Player> PLAYER = new EntityType<>("minecraft:player");

    private final String id;

    private EntityType(String id) { this.id = id; }

    @Override public String toString() { return id; }
}
