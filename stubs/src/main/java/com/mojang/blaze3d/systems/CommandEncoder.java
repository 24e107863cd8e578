/* Stand-in for Blaze3D's CommandEncoder: opens render passes on its device. */
package com.mojang.blaze3d.systems;

import java.util.Optional;
import java.util.OptionalDouble;
import java.util.function.Supplier;

import org.joml.Vector4fc;

import com.mojang.blaze3d.textures.GpuTextureView;

/**
 * A concrete class here; in the game CommandEncoder is an interface.
 */
public class CommandEncoder {
    private final GpuDevice device;

    CommandEncoder(GpuDevice device) { this.device = device; }

    public RenderPass createRenderPass(Supplier<String> label, GpuTextureView colorTexture, Optional<Vector4fc> clearColor,
            GpuTextureView depthTexture, OptionalDouble clearDepth) {
        return new RenderPass(device, label.get(), colorTexture, clearColor, depthTexture, clearDepth);
    }
}
