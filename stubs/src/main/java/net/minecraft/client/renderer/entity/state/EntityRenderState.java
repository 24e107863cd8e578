/* Stand-in for Minecraft's EntityRenderState: what a renderer extracted from an entity for one frame. */
package net.minecraft.client.renderer.entity.state;

import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

public class EntityRenderState {
    /** What kind of entity this is (the console prints it). */
    public String entityType = "";
    public double x, y, z;
    public double distanceToCameraSq;
    public boolean isInvisible;
    /** The name tag to draw above the entity, or null for none. */
    public Component nameTag;
    public Vec3 nameTagAttachment;
}
