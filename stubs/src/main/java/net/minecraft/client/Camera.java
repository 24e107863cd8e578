/*
 * Stand-in for Minecraft's Camera: each frame alignWithEntity follows the camera entity, taking its
 * view rotation through setRotation (one call when riding, one on foot, as vanilla) and backing off
 * 4 blocks in third person; calculateFov gives the frame's field of view.
 */
package net.minecraft.client;

import org.joml.Quaternionf;
import org.joml.Vector3f;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class Camera {
    private Entity entity;
    private Vec3 position = Vec3.ZERO;
    private float yRot, xRot;
    private final Quaternionf rotation = new Quaternionf();
    private boolean detached;

    public void alignWithEntity(float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        entity = mc.getCameraEntity();
        CameraType type = mc.options.getCameraType();
        detached = !type.isFirstPerson();
        if (entity.getVehicle() != null) {
            // Riding: the view follows the rider's own look.
            setRotation(entity.getViewYRot(partialTick), entity.getViewXRot(partialTick));
        } else {
            setRotation(entity.getViewYRot(partialTick), entity.getViewXRot(partialTick));
        }
        setPosition(new Vec3(Mth.lerp(partialTick, entity.xo, entity.getX()),
                Mth.lerp(partialTick, entity.yo, entity.getY()) + (entity.getEyeY() - entity.getY()),
                Mth.lerp(partialTick, entity.zo, entity.getZ())));
        if (detached) {
            if (type == CameraType.THIRD_PERSON_FRONT) setRotation(yRot + 180.0F, -xRot);
            move(-4.0F, 0.0F, 0.0F);
        }
    }

    /** The field of view for this frame, from the options. */
    public float calculateFov(float partialTick) {
        return Minecraft.getInstance().options.fov;
    }

    protected void setRotation(float yRot, float xRot) {
        this.xRot = xRot;
        this.yRot = yRot;
        rotation.rotationYXZ((float) Math.PI - yRot * Mth.DEG_TO_RAD, -xRot * Mth.DEG_TO_RAD, 0.0F);
    }

    protected void setPosition(Vec3 pos) { position = pos; }

    protected void move(float zoom, float dy, float dx) {
        Vector3f v = new Vector3f(dx, dy, -zoom).rotate(rotation);
        setPosition(new Vec3(position.x + v.x, position.y + v.y, position.z + v.z));
    }

    public Vec3 position() { return position; }
    public Quaternionf rotation() { return rotation; }
    public float yRot() { return yRot; }
    public float xRot() { return xRot; }
    public Entity entity() { return entity; }
    public boolean isDetached() { return detached; }
}
