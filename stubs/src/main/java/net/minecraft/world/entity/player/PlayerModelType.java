/* Stand-in for Minecraft's PlayerModelType: the slim (Alex) and wide (Steve) arm models. */
package net.minecraft.world.entity.player;

public enum PlayerModelType {
    SLIM("slim"), WIDE("default");

    private final String legacyServicesId;

    PlayerModelType(String legacyServicesId) { this.legacyServicesId = legacyServicesId; }

    public String legacyServicesId() { return legacyServicesId; }
}
