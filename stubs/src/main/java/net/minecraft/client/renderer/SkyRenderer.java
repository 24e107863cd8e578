/*
 * Stand-in for Minecraft's SkyRenderer. Each sky method draws its part of the vanilla sky through
 * a render pass on the main target (recorded, not drawn: see RenderPass). renderSkyPass is the
 * stand-in's copy of LevelRenderer's sky pass, which calls the methods in the game's order each
 * frame: in the End the end sky, then the end flash; in the overworld the sky disc, sunrise and
 * sunset, sun, moon and stars, then the dark disc; the Nether has no sky. The stand-in's time of
 * day is fixed, so every part is drawn.
 */
package net.minecraft.client.renderer;

import java.util.Optional;
import java.util.OptionalDouble;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.Level;

public class SkyRenderer {
    private final RenderTarget renderTarget;

    public SkyRenderer(RenderTarget renderTarget) { this.renderTarget = renderTarget; }

    /** LevelRenderer's sky pass (see the header). */
    public void renderSkyPass(ClientLevel level) {
        PoseStack poseStack = new PoseStack();
        if (level.dimension() == Level.END) {
            renderEndSky();
            renderEndFlash(poseStack, 1.0f, 0.0f, 0.0f);
        } else if (level.dimension() != Level.NETHER) {
            renderSkyDisc(0x78 / 255f, 0xA7 / 255f, 1.0f);
            renderSunriseAndSunset(poseStack, 0.0f, 0xFFFF9933);
            renderSunMoonAndStars(poseStack, 0.0f, 0, 1.0f, 0.5f);
            renderDarkDisc();
        }
    }

    public void renderSkyDisc(float red, float green, float blue) {
        draw("Sky disc", RenderPipelines.SKY, new Vector4f(red, green, blue, 1.0f), 10);
    }

    public void renderSunriseAndSunset(PoseStack poseStack, float sunAngle, int color) {
        draw("Sunrise sunset", RenderPipelines.SUNRISE_SUNSET, new Vector4f((color >> 16 & 0xFF) / 255f,
                (color >> 8 & 0xFF) / 255f, (color & 0xFF) / 255f, (color >>> 24) / 255f), 18);
    }

    public void renderSunMoonAndStars(PoseStack poseStack, float sunAngle, int moonPhase, float rainBrightness, float starBrightness) {
        draw("Sun, moon and stars", RenderPipelines.CELESTIAL, new Vector4f(1.0f, 1.0f, 1.0f, rainBrightness), 8);
    }

    public void renderDarkDisc() {
        draw("Dark disc", RenderPipelines.SKY, new Vector4f(0.0f, 0.0f, 0.0f, 1.0f), 10);
    }

    public void renderEndSky() {
        draw("End sky", RenderPipelines.END_SKY, new Vector4f(0x28 / 255f, 0x28 / 255f, 0x28 / 255f, 1.0f), 24);
    }

    public void renderEndFlash(PoseStack poseStack, float intensity, float xAngle, float yAngle) {
        draw("End flash", RenderPipelines.CELESTIAL, new Vector4f(1.0f, 1.0f, 1.0f, intensity), 4);
    }

    private void draw(String label, RenderPipeline pipeline, Vector4f color, int vertices) {
        GpuBufferSlice transform = RenderSystem.getDynamicUniforms().writeTransform(
                RenderSystem.getModelViewMatrixCopy(), color, new Vector3f(), new Matrix4f());
        try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(() -> label,
                renderTarget.getColorTextureView(), Optional.empty(), renderTarget.getDepthTextureView(), OptionalDouble.empty())) {
            pass.setPipeline(pipeline);
            RenderSystem.bindDefaultUniforms(pass);
            pass.setUniform("DynamicTransforms", transform);
            pass.draw(0, vertices);
        }
    }
}
