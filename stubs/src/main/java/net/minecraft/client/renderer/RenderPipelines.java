/* Stand-in for Minecraft's RenderPipelines registry. */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderPipeline;

/**
 * Each pipeline here is only a name, without shaders or render state.
 */
public final class RenderPipelines {
    public static final RenderPipeline GUI = new RenderPipeline("pipeline/gui");
    public static final RenderPipeline GUI_TEXTURED = new RenderPipeline("pipeline/gui_textured");
    public static final RenderPipeline SKY = new RenderPipeline("pipeline/sky");
    public static final RenderPipeline SUNRISE_SUNSET = new RenderPipeline("pipeline/sunrise_sunset");
    public static final RenderPipeline CELESTIAL = new RenderPipeline("pipeline/celestial");
    public static final RenderPipeline END_SKY = new RenderPipeline("pipeline/end_sky");

    private RenderPipelines() {}
}
