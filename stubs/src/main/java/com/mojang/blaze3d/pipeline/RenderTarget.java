/* Stand-in for Blaze3D's RenderTarget: a colour and a depth texture drawn into together. */
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.textures.GpuTextureView;

public class RenderTarget {
    private final GpuTextureView colorTextureView;
    private final GpuTextureView depthTextureView;

    public RenderTarget(String name) {
        colorTextureView = new GpuTextureView(name + " colour");
        depthTextureView = new GpuTextureView(name + " depth");
    }

    public GpuTextureView getColorTextureView() { return colorTextureView; }
    public GpuTextureView getDepthTextureView() { return depthTextureView; }
}
