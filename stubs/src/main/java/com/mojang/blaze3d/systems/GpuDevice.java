/*
 * Stand-in for Blaze3D's GpuDevice. Not a renderer: buffers keep a copy of their bytes, and every
 * render pass that ends is kept in {@link #passes} (the game clears it when a frame begins), so
 * the console can print what each pass was given.
 */
package com.mojang.blaze3d.systems;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import com.mojang.blaze3d.buffers.GpuBuffer;

public class GpuDevice {
    /** The render passes ended since the frame began. */
    public final List<RenderPass> passes = new ArrayList<>();

    public GpuBuffer createBuffer(Supplier<String> label, int usage, ByteBuffer data) {
        return new GpuBuffer(label.get(), usage, data);
    }

    public CommandEncoder createCommandEncoder() { return new CommandEncoder(this); }
}
