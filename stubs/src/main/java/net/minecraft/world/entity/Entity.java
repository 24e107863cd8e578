/* Stand-in for Minecraft's Entity: id, UUID, position, rotation, riding and passengers, custom name. */
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;

public class Entity {
    private static final AtomicInteger IDS = new AtomicInteger(1);
    private final int id = IDS.getAndIncrement();
    private final UUID uuid;
    public double xo, yo, zo;
    private double x, y, z;
    private float yRot, xRot;
    private Entity vehicle;
    private boolean invisible;

    public Entity(UUID uuid) { this.uuid = uuid; }

    public int getId() { return id; }
    public UUID getUUID() { return uuid; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    /**
     * Also sets the previous position, so there is no motion to interpolate between ticks;
     * Minecraft's setPos leaves xo, yo and zo alone.
     */
    public void setPos(double nx, double ny, double nz) { xo = x = nx; yo = y = ny; zo = z = nz; }
    public net.minecraft.world.phys.Vec3 position() { return new net.minecraft.world.phys.Vec3(x, y, z); }
    public BlockPos blockPosition() { return BlockPos.containing(x, y, z); }
    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public void setYRot(float v) { yRot = v; }
    public void setXRot(float v) { xRot = v; }
    /**
     * Ignores partialTick and returns the current yaw, where Minecraft blends the previous and
     * current rotation.
     */
    public float getViewYRot(float partialTick) { return yRot; }
    public float getViewXRot(float partialTick) { return xRot; }
    /**
     * Fixed at a player's height for every entity, unlike Minecraft, where it comes from the
     * entity's size.
     */
    public float getBbHeight() { return 1.8f; }
    public double getEyeY() { return y + 1.62; }
    public boolean isInvisible() { return invisible; }
    public void setInvisible(boolean v) { invisible = v; }
    public Entity getVehicle() { return vehicle; }
    /** Rides {@code e}: this entity sits on top of it and joins its passengers. */
    public void startRiding(Entity e) {
        vehicle = e;
        e.passengers.add(this);
        setPos(e.getX(), e.getY() + e.getBbHeight(), e.getZ());
    }
    private final java.util.List<Entity> passengers = new java.util.ArrayList<>();
    public java.util.List<Entity> getPassengers() { return passengers; }
    public boolean isVehicle() { return !passengers.isEmpty(); }

    private net.minecraft.network.chat.Component customName;
    private boolean customNameVisible;
    public net.minecraft.network.chat.Component getCustomName() { return customName; }
    public void setCustomName(net.minecraft.network.chat.Component c) { customName = c; }
    public boolean hasCustomName() { return customName != null; }
    public boolean isCustomNameVisible() { return customNameVisible; }
    public void setCustomNameVisible(boolean v) { customNameVisible = v; }
    /** Vanilla shows an entity's name tag when its custom name is set to be visible. */
    public boolean shouldShowName() { return isCustomNameVisible() && hasCustomName(); }
    public net.minecraft.network.chat.Component getName() {
        return hasCustomName() ? customName : net.minecraft.network.chat.Component.literal(getClass().getSimpleName());
    }
    public net.minecraft.network.chat.Component getDisplayName() { return getName(); }
    public String getScoreboardName() { return uuid.toString(); }

    /** Mouse look, as vanilla: 0.15 degrees per unit, pitch clamped to +-90. */
    public void turn(double dy, double dx) {
        xRot = Math.max(-90f, Math.min(90f, xRot + (float) dx * 0.15f));
        yRot += (float) dy * 0.15f;
    }
}
