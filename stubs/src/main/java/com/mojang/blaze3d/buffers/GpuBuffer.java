/* Stand-in for Blaze3D's GpuBuffer: here a copy of the bytes the game uploaded, with its label and usage. */
package com.mojang.blaze3d.buffers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class GpuBuffer implements AutoCloseable {
    private final String label;
    private final int usage;
    private final ByteBuffer data;

    public GpuBuffer(String label, int usage, ByteBuffer data) {
        this.label = label;
        this.usage = usage;
        ByteBuffer copy = ByteBuffer.allocate(data.remaining()).order(ByteOrder.nativeOrder());
        copy.put(data.duplicate());
        copy.flip();
        this.data = copy;
    }

    public String label() { return label; }
    public int usage() { return usage; }
    public long size() { return data.capacity(); }
    /** The stored bytes (read-only), for the stand-in's record of what a pass was given. */
    public ByteBuffer data() { return data.asReadOnlyBuffer().order(ByteOrder.nativeOrder()); }

    public GpuBufferSlice slice() { return new GpuBufferSlice(this, 0, size()); }
    public GpuBufferSlice slice(long offset, long length) { return new GpuBufferSlice(this, offset, length); }

    @Override
    public void close() {}
}
