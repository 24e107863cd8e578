/* Stand-in for Minecraft's RenderTypes factory. */
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

/**
 * Each call builds a fresh name-and-texture record, without the game's shader and draw state.
 */
public final class RenderTypes {
    private RenderTypes() {}
    public static RenderType entityCutout(Identifier texture) { return new RenderType("entity_cutout", texture); }
    public static RenderType entityCutoutCull(Identifier texture) { return new RenderType("entity_cutout_cull", texture); }
    public static RenderType text(Identifier texture) { return new RenderType("text", texture); }
    public static RenderType textSeeThrough(Identifier texture) { return new RenderType("text_see_through", texture); }
    public static RenderType textPolygonOffset(Identifier texture) { return new RenderType("text_polygon_offset", texture); }
    public static RenderType textBackground() { return new RenderType("text_background", null); }
}
