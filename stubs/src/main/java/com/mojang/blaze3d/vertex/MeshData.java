/* Stand-in for Blaze3D's MeshData: the vertices a BufferBuilder built, with how to draw them. */
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;

import com.mojang.blaze3d.PrimitiveTopology;

public class MeshData implements AutoCloseable {
    public record DrawState(VertexFormat format, int vertexCount, int indexCount, PrimitiveTopology topology) {}

    private ByteBuffer vertexBuffer;
    private final DrawState drawState;

    MeshData(ByteBuffer vertexBuffer, DrawState drawState) {
        this.vertexBuffer = vertexBuffer;
        this.drawState = drawState;
    }

    public ByteBuffer vertexBuffer() { return vertexBuffer; }
    public DrawState drawState() { return drawState; }

    /**
     * Only drops the reference; the game's frees the builder memory it holds.
     */
    @Override
    public void close() { vertexBuffer = null; }
}
