/* Stand-in for Blaze3D's GpuTextureView: a named texture a render pass draws into. */
package com.mojang.blaze3d.textures;

public class GpuTextureView {
    private final String label;

    public GpuTextureView(String label) { this.label = label; }

    @Override public String toString() { return label; }
}
