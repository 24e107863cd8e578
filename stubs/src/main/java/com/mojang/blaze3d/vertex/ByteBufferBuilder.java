/* Stand-in for Blaze3D's ByteBufferBuilder: the memory a BufferBuilder writes vertices into. */
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ByteBufferBuilder implements AutoCloseable {
    private ByteBuffer buffer;

    private ByteBufferBuilder(int capacity) {
        buffer = ByteBuffer.allocate(capacity).order(ByteOrder.nativeOrder());
    }

    /** A builder that holds exactly {@code capacity} bytes and cannot grow. */
    public static ByteBufferBuilder exactlySized(int capacity) { return new ByteBufferBuilder(capacity); }

    /** Room for {@code bytes} more bytes; throws when an exactly sized builder is full, as the game's does. */
    ByteBuffer reserve(int bytes) {
        if (buffer == null) throw new IllegalStateException("ByteBufferBuilder is closed");
        if (buffer.remaining() < bytes) throw new IllegalStateException("ByteBufferBuilder is exactly sized and full");
        return buffer;
    }

    /** The bytes written so far, as a read-only view. */
    ByteBuffer written() {
        ByteBuffer view = buffer.duplicate().order(buffer.order());
        view.flip();
        return view.asReadOnlyBuffer().order(buffer.order());
    }

    @Override
    public void close() { buffer = null; }
}
