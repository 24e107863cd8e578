/* Stand-in for Minecraft's EntityRendererProvider: its Context is what renderers are built with. */
package net.minecraft.client.renderer.entity;

public interface EntityRendererProvider {
    class Context {
    }
}
