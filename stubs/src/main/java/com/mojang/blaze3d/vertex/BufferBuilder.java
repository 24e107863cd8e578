/* Stand-in for Blaze3D's BufferBuilder: writes vertices of one format into a ByteBufferBuilder. */
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;

import org.joml.Matrix4fc;
import org.joml.Vector3f;

import com.mojang.blaze3d.PrimitiveTopology;

public class BufferBuilder {
    private final ByteBufferBuilder buffer;
    private final PrimitiveTopology topology;
    private final VertexFormat format;
    private int vertices;

    public BufferBuilder(ByteBufferBuilder buffer, PrimitiveTopology topology, VertexFormat format) {
        this.buffer = buffer;
        this.topology = topology;
        this.format = format;
    }

    /** Writes a vertex at the position moved by {@code pose}; a format's other attributes are left zero. */
    public BufferBuilder addVertex(Matrix4fc pose, float x, float y, float z) {
        Vector3f p = pose.transformPosition(x, y, z, new Vector3f());
        ByteBuffer b = buffer.reserve(format.getVertexSize());
        int start = b.position();
        b.putFloat(p.x).putFloat(p.y).putFloat(p.z);
        b.position(start + format.getVertexSize());
        vertices++;
        return this;
    }

    /** The built mesh; throws when no vertex was added, as the game's does. */
    public MeshData buildOrThrow() {
        if (vertices == 0) throw new IllegalStateException("BufferBuilder was empty");
        return new MeshData(buffer.written(), new MeshData.DrawState(format, vertices, topology.indexCount(vertices), topology));
    }
}
