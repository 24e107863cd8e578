/*
 * Draws a custom sky as a cube of six quads centered on the origin, colored from a selectable
 * preset. isSkyActive decides whether the custom sky applies to the current level.
 * getCurrentPreset maps the settings index to a preset. renderSky builds the cube mesh on first
 * use and caches it, packs the preset's colors and a wrapping time value into dynamic uniforms,
 * then draws with a dedicated pipeline. getSkyColor exposes the preset's second color as a flat
 * RGBA value.
 */
package com.tornevan.hud;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;

import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

public final class CustomSkyRenderer {

    /**
     * Selectable presets, indexed by ClientSettings.skyPreset; each holds four packed 0xRRGGBB
     * colors, three alpha values and a shooting-star strength, in constructor order. Adding or
     * reordering entries shifts what a stored index selects.
     */
    public static final List<SkyPreset> PRESETS = List.of(
        new SkyPreset("Northern Lights", 0x030914, 0x0B2233, 0x3DFFA0, 0x8F5BFF, 1.0f, 1.0f, 0.0f, 1.0f),
        new SkyPreset("Aurora Storm", 0x01050C, 0x0A2A2E, 0x4BFF7A, 0x2FD3FF, 1.6f, 0.8f, 0.0f, 1.2f),
        new SkyPreset("Galaxy", 0x07031A, 0x23103F, 0xC86BFF, 0x4F8BFF, 0.0f, 1.6f, 1.0f, 1.0f),
        new SkyPreset("Crimson Aurora", 0x0B0310, 0x2A0A1C, 0xFF3D6E, 0xFFB347, 1.2f, 1.0f, 0.0f, 1.0f),
        new SkyPreset("Sunset Dream", 0x1A1146, 0xE8696B, 0xFF7AD9, 0xFFC26B, 0.5f, 0.5f, 0.0f, 0.8f),
        new SkyPreset("Deep Ocean", 0x010D18, 0x0A3B4E, 0x00E5FF, 0x3D7BFF, 0.9f, 1.1f, 0.25f, 1.0f),
        new SkyPreset("Starfall", 0x02030A, 0x0D1530, 0xB9C6FF, 0x7A8CFF, 0.0f, 2.0f, 0.4f, 3.0f),
        new SkyPreset("Cotton Candy", 0x23164F, 0x6A3E8C, 0xFF8FE0, 0x8FD8FF, 0.9f, 0.9f, 0.35f, 1.0f),
        new SkyPreset("Blood Moon", 0x0A0204, 0x2B0608, 0xFF2A2A, 0xFF7A3C, 0.8f, 0.7f, 0.0f, 0.6f),
        new SkyPreset("Nebula", 0x0A0320, 0x1A0C3A, 0xFF5BE0, 0x5B8CFF, 0.0f, 1.8f, 1.6f, 1.0f),
        new SkyPreset("Emerald Veil", 0x02100A, 0x07241A, 0x2BFF9E, 0x9CFF5B, 1.5f, 1.0f, 0.0f, 1.0f),
        new SkyPreset("Golden Hour", 0x241640, 0xE88A4C, 0xFFC14C, 0xFF6FB0, 0.5f, 0.4f, 0.0f, 0.7f),
        new SkyPreset("Ice Veil", 0x030A14, 0x0A2436, 0x7FE8FF, 0xBFA8FF, 1.3f, 1.2f, 0.2f, 1.0f),
        new SkyPreset("Vaporwave", 0x1A0A3A, 0xFF6FB0, 0x00E5FF, 0xFF7AD9, 0.7f, 0.6f, 0.4f, 0.8f)
    );

    /**
     * Binds the global and projection uniform layouts with the lethal_sky vertex and fragment
     * shaders. Vertices carry position only and are drawn as quads, so every color and time input
     * has to reach the shader through uniforms.
     */
    private static final RenderPipeline SKY_PIPELINE = RenderPipeline.builder()
        .withBindGroupLayout(BindGroupLayouts.GLOBALS)
        .withBindGroupLayout(BindGroupLayouts.MATRICES_PROJECTION)
        .withLocation(Identifier.fromNamespaceAndPath("tornevan", "pipeline/sky"))
        .withVertexShader(Identifier.fromNamespaceAndPath("tornevan", "core/lethal_sky"))
        .withFragmentShader(Identifier.fromNamespaceAndPath("tornevan", "core/lethal_sky"))
        .withVertexBinding(0, DefaultVertexFormat.POSITION)
        .withPrimitiveTopology(PrimitiveTopology.QUADS)
        .build();

    /**
     * Stays null until the first renderSky call builds the cube mesh; every later frame reuses it.
     */
    private static GpuBuffer skyVertexBuffer;

    private CustomSkyRenderer() {}

    /**
     * Returns true only when the sky setting is on, the license check passes, a client level is
     * loaded and that level is the overworld, nether or end; any other dimension key yields false.
     */
    public static boolean isSkyActive() {
        if (!ClientSettings.skyEnabled || !License.isUsable()) {
            return false;
        }
        
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return false;
        }

        ResourceKey<Level> dim = level.dimension();
        return dim == Level.OVERWORLD || dim == Level.NETHER || dim == Level.END;
    }

    /**
     * An out-of-range settings index falls back to the first preset instead of throwing; with 14
     * presets, an index of 14 or -1 both select index 0.
     */
    public static SkyPreset getCurrentPreset() {
        int idx = ClientSettings.skyPreset;
        if (idx < 0 || idx >= PRESETS.size()) {
            idx = 0;
        }
        return PRESETS.get(idx);
    }

    /**
     * Converts the preset's second color to floats in 0..1 with alpha fixed at 1, using the same
     * shifts as the extract helpers; for example 0xFF8000 gives (1, 0.502, 0, 1).
     */
    public static Vector4f getSkyColor() {
        SkyPreset preset = getCurrentPreset();
        int color = preset.getSecondColor();

        return new Vector4f(
            ((color >> 16) & 0xFF) / 255.0f,
            ((color >> 8) & 0xFF) / 255.0f,
            (color & 0xFF) / 255.0f,
            1.0f
        );
    }

    public static void renderSky(RenderTarget target) {
        if (skyVertexBuffer == null) {
            skyVertexBuffer = createSkyMesh();
        }

        SkyPreset preset = getCurrentPreset();
        // With shooting stars turned off in settings, the preset's strength is replaced by 0, so
        // the value packed below is zero.
        float shootingIntensity = ClientSettings.skyShootingStars ? preset.getShootingStrength() : 0.0f;

        // JOML's 16-float constructor fills the matrix column by column, so each column holds one
        // color's red, green, blue and alpha. The fourth column carries the shooting-star
        // intensity in place of an alpha.
        Matrix4f colors = new Matrix4f(
            extractRed(preset.getFirstColor()),
            extractGreen(preset.getFirstColor()),
            extractBlue(preset.getFirstColor()),
            preset.getFirstAlpha(),
            extractRed(preset.getSecondColor()),
            extractGreen(preset.getSecondColor()),
            extractBlue(preset.getSecondColor()),
            preset.getSecondAlpha(),
            extractRed(preset.getThirdColor()),
            extractGreen(preset.getThirdColor()),
            extractBlue(preset.getThirdColor()),
            preset.getThirdAlpha(),
            extractRed(preset.getFourthColor()),
            extractGreen(preset.getFourthColor()),
            extractBlue(preset.getFourthColor()),
            shootingIntensity
        );

        long now = System.currentTimeMillis();
        // Milliseconds are reduced modulo one hour before converting, so the time cycles from 0 to
        // 3599.999 seconds and stays small enough for float precision; a remainder of 1234567 ms
        // gives 1234.567.
        float seconds = (now % 3600000L) / 1000.0f;

        // Packs the current model-view matrix, the time in the vector's first component, an empty
        // vector and the color matrix into one dynamic uniform slice, which is bound as
        // DynamicTransforms below.
        GpuBufferSlice uniforms = RenderSystem.getDynamicUniforms().writeTransform(
            RenderSystem.getModelViewMatrixCopy(),
            new Vector4f(seconds, 0.0f, 0.0f, 1.0f),
            new Vector3f(),
            colors
        );

        // The sequential quad index buffer turns each four-vertex quad into two triangles, so six
        // faces need 6 × 6 = 36 indices, matching the drawIndexed count.
        RenderSystem.AutoStorageIndexBuffer indexGen = RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
        GpuBuffer indexBuf = indexGen.getBuffer(36);

        // The pass draws onto the target's color and depth views without clearing either; closing
        // it through try-with-resources ends the pass.
        try (RenderPass renderPass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
            () -> "Lethal Client sky",
            target.getColorTextureView(),
            Optional.empty(),
            target.getDepthTextureView(),
            OptionalDouble.empty()
        )) {
            renderPass.setPipeline(SKY_PIPELINE);
            RenderSystem.bindDefaultUniforms(renderPass);
            renderPass.setUniform("DynamicTransforms", uniforms);
            renderPass.setVertexBuffer(0, skyVertexBuffer.slice());
            renderPass.setIndexBuffer(indexBuf, indexGen.type());
            renderPass.drawIndexed(36, 1, 0, 0, 0);
        }
    }

    /**
     * Shifts the red byte of a 0xRRGGBB value down and scales it to 0..1; any bits above bit 23
     * are masked off.
     */
    private static float extractRed(int color) {
        return ((color >> 16) & 0xFF) / 255.0f;
    }

    private static float extractGreen(int color) {
        return ((color >> 8) & 0xFF) / 255.0f;
    }

    private static float extractBlue(int color) {
        return (color & 0xFF) / 255.0f;
    }

    private static GpuBuffer createSkyMesh() {
        // The buffer is sized exactly for 24 position-only vertices: six faces of four vertices
        // each.
        try (ByteBufferBuilder builder = ByteBufferBuilder.exactlySized(24 * DefaultVertexFormat.POSITION.getVertexSize())) {
            BufferBuilder bb = new BufferBuilder(builder, PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION);
            
            // One quad per cube face, rotated from the bottom face
            for (int face = 0; face < 6; face++) {
                Matrix4f transform = new Matrix4f();
                
                // Each rotation moves the bottom quad at y = -100. Face 1 lands at z = -100, face
                // 2 at z = 100, face 3 at y = 100, face 4 at x = 100 and face 5 at x = -100.
                // Together with face 0, which keeps the identity, this closes a cube of half-width
                // 100.
                switch (face) {
                    case 1 -> transform.rotationX((float) (Math.PI / 2));
                    case 2 -> transform.rotationX((float) (-Math.PI / 2));
                    case 3 -> transform.rotationX((float) Math.PI);
                    case 4 -> transform.rotationZ((float) (Math.PI / 2));
                    case 5 -> transform.rotationZ((float) (-Math.PI / 2));
                }

                bb.addVertex(transform, -100.0f, -100.0f, -100.0f);
                bb.addVertex(transform, -100.0f, -100.0f, 100.0f);
                bb.addVertex(transform, 100.0f, -100.0f, 100.0f);
                bb.addVertex(transform, 100.0f, -100.0f, -100.0f);
            }

            // buildOrThrow fails if no vertices were added; the built mesh is closed once
            // createBuffer returns.
            try (MeshData meshData = bb.buildOrThrow()) {
                return RenderSystem.getDevice().createBuffer(
                    () -> "Lethal Client sky",
                    40,
                    meshData.vertexBuffer()
                );
            }
        }
    }

    /**
     * Immutable preset. Colors are packed 0xRRGGBB ints read by the extract helpers. The alphas
     * become the fourth component of the first three color columns. shootingStrength is used only
     * when shooting stars are enabled.
     */
    public static final class SkyPreset {
        private final String name;
        private final int firstColor;
        private final int secondColor;
        private final int thirdColor;
        private final int fourthColor;
        private final float firstAlpha;
        private final float secondAlpha;
        private final float thirdAlpha;
        private final float shootingStrength;

        SkyPreset(String name, int firstColor, int secondColor, int thirdColor, int fourthColor,
                  float firstAlpha, float secondAlpha, float thirdAlpha, float shootingStrength) {
            this.name = name;
            this.firstColor = firstColor;
            this.secondColor = secondColor;
            this.thirdColor = thirdColor;
            this.fourthColor = fourthColor;
            this.firstAlpha = firstAlpha;
            this.secondAlpha = secondAlpha;
            this.thirdAlpha = thirdAlpha;
            this.shootingStrength = shootingStrength;
        }

        public String getName() {
            return name;
        }

        public int getFirstColor() {
            return firstColor;
        }

        public int getSecondColor() {
            return secondColor;
        }

        public int getThirdColor() {
            return thirdColor;
        }

        public int getFourthColor() {
            return fourthColor;
        }

        public float getFirstAlpha() {
            return firstAlpha;
        }

        public float getSecondAlpha() {
            return secondAlpha;
        }

        public float getThirdAlpha() {
            return thirdAlpha;
        }

        public float getShootingStrength() {
            return shootingStrength;
        }
    }
}
