/* Stand-in for Minecraft's DisplayEntityRenderState. */
package net.minecraft.client.renderer.entity.state;

public abstract class DisplayEntityRenderState extends EntityRenderState {
}
