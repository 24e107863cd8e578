/*
 * Stand-in for Blaze3D's RenderSystem: the device, the dynamic uniforms, the model-view matrix,
 * the shared sequential index buffers and the default uniforms a pass is bound with.
 */
package com.mojang.blaze3d.systems;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.EnumMap;
import java.util.Map;

import org.joml.Matrix4f;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.DynamicUniforms;

public final class RenderSystem {
    private static final GpuDevice DEVICE = new GpuDevice();
    private static final DynamicUniforms DYNAMIC_UNIFORMS = new DynamicUniforms();
    private static final Matrix4f MODEL_VIEW = new Matrix4f();
    private static final Map<PrimitiveTopology, AutoStorageIndexBuffer> SEQUENTIAL = new EnumMap<>(PrimitiveTopology.class);
    /**
     * Projection is a fixed identity matrix and Globals 16 zero bytes here; the game refills both
     * as it renders.
     */
    private static final GpuBufferSlice PROJECTION = new GpuBuffer("Projection", 0, matrixBytes(new Matrix4f())).slice();
    private static final GpuBufferSlice GLOBALS = new GpuBuffer("Globals", 0, ByteBuffer.allocate(16)).slice();

    private RenderSystem() {}

    public static GpuDevice getDevice() { return DEVICE; }
    public static DynamicUniforms getDynamicUniforms() { return DYNAMIC_UNIFORMS; }
    /**
     * Always identity here, since nothing changes MODEL_VIEW; the game's follows its model-view
     * stack.
     */
    public static Matrix4f getModelViewMatrixCopy() { return new Matrix4f(MODEL_VIEW); }

    public static AutoStorageIndexBuffer getSequentialBuffer(PrimitiveTopology topology) {
        return SEQUENTIAL.computeIfAbsent(topology, AutoStorageIndexBuffer::new);
    }

    /** Binds the uniforms every pass gets: the projection and the globals. */
    public static void bindDefaultUniforms(RenderPass pass) {
        pass.setUniform("Projection", PROJECTION);
        pass.setUniform("Globals", GLOBALS);
    }

    private static ByteBuffer matrixBytes(Matrix4f m) {
        ByteBuffer b = ByteBuffer.allocateDirect(64).order(ByteOrder.nativeOrder()); // JOML writes direct buffers
        m.get(0, b);
        return b;
    }

    /** Indices that draw a topology's primitives as triangles, grown to the largest count asked for. */
    public static final class AutoStorageIndexBuffer {
        private final PrimitiveTopology topology;
        private GpuBuffer buffer;
        private VertexFormat.IndexType type = VertexFormat.IndexType.SHORT;
        private int size;

        AutoStorageIndexBuffer(PrimitiveTopology topology) { this.topology = topology; }

        public GpuBuffer getBuffer(int indexCount) {
            if (indexCount > size) {
                int vertices = indexCount / topology.indexLength * topology.primitiveLength;
                type = VertexFormat.IndexType.least(vertices);
                ByteBuffer b = ByteBuffer.allocate(indexCount * type.bytes).order(ByteOrder.nativeOrder());
                int[] pattern = topology == PrimitiveTopology.QUADS ? new int[] {0, 1, 2, 2, 3, 0} : new int[] {0, 1, 2};
                for (int i = 0; i < indexCount; i++) {
                    int index = i / pattern.length * topology.primitiveLength + pattern[i % pattern.length];
                    if (type == VertexFormat.IndexType.SHORT) b.putShort((short) index); else b.putInt(index);
                }
                b.flip();
                buffer = new GpuBuffer("Auto Storage index buffer for " + topology, 0, b);
                size = indexCount;
            }
            return buffer;
        }

        public VertexFormat.IndexType type() { return type; }
    }
}
