/*
 * Records vertices written through VertexConsumer calls into in-memory arrays, one recorder per
 * render type, and replays them later as custom geometry. getBuffer creates a recorder and a queue
 * segment the first time a type is requested, so segments keep first-request order. flush submits
 * a snapshot of each non-empty segment to the collector, then empties both the list and the map,
 * so the shared INSTANCE can be filled and flushed frame after frame.
 */
package com.tornevan.hud;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;

/**
 * Deferred render queue: records vertices per render type and submits them on flush.
 */
public final class GeometryBatcher implements VertexSource.ResettableVertexSource {

    public static final GeometryBatcher INSTANCE = new GeometryBatcher();

    private final List<BatchSegment> segments = new ArrayList<>();
    private final Map<RenderType, BatchedVertexConsumer> recordsByType = new HashMap<>();

    /**
     * Repeated calls for the same render type return the same recorder, so vertices for that type
     * accumulate in one segment until flush.
     */
    @Override
    public VertexConsumer getBuffer(RenderType renderType) {
        BatchedVertexConsumer rec = recordsByType.get(renderType);
        if (rec == null) {
            rec = new BatchedVertexConsumer();
            recordsByType.put(renderType, rec);
            segments.add(new BatchSegment(renderType, rec));
        }
        return rec;
    }

    @Override
    public void discard(RenderType renderType) {
        recordsByType.remove(renderType);
        segments.removeIf(seg -> seg.getRenderType().equals(renderType));
    }

    public void flush(SubmitNodeCollector collector) {
        // A fresh PoseStack is passed, and the replay callback ignores its pose argument, so the
        // recorded coordinates are emitted unchanged.
        PoseStack poseStack = new PoseStack();

        for (BatchSegment seg : segments) {
            if (seg.getBuffer().vertexCount == 0) {
                continue;
            }

            // The copy trims the arrays to the recorded vertex count, giving the submitted
            // callback its own snapshot that the clearing below does not touch.
            BatchedVertexConsumer rec = seg.getBuffer().copy();

            collector.submitCustomGeometry(poseStack, seg.getRenderType(),
                    (pose, vc) -> rec.replay(vc));
        }

        segments.clear();
        recordsByType.clear();
    }

    /**
     * Slot layout per vertex: floats 0–2 hold position, 3–4 uv, 5–7 normal and 8 line width; ints
     * 0 hold color, 1 packed uv1 and 2 packed uv2. Flags accumulate over all vertices, so once any
     * vertex sets an attribute, every vertex replays it, with zero for vertices that never set it.
     * Setters write to the most recent vertex, so addVertex must come first; otherwise the offset
     * is negative and the array access throws.
     */
    static final class BatchedVertexConsumer implements VertexConsumer {
        
        // Per vertex: 11 float slots and 3 int slots; flags mark which attributes were written
        int vertexCount = 0;
        int flags = 0;
        /**
         * Initial capacity is 64 vertices.
         */
        float[] floats = new float[64 * 11];
        int[] ints = new int[64 * 3];

        private int floatOffset() {
            return (vertexCount - 1) * 11;
        }

        private int intOffset() {
            return (vertexCount - 1) * 3;
        }

        BatchedVertexConsumer copy() {
            BatchedVertexConsumer copy = new BatchedVertexConsumer();
            copy.vertexCount = vertexCount;
            copy.flags = flags;
            copy.floats = Arrays.copyOf(floats, vertexCount * 11);
            copy.ints = Arrays.copyOf(ints, vertexCount * 3);
            return copy;
        }

        void replay(VertexConsumer vc) {
            for (int k = 0; k < vertexCount; k++) {
                int fb = k * 11;
                int ib = k * 3;

                // Position is always emitted. Each other attribute follows only if its flag bit
                // was set while recording, in the order color, uv, uv1, uv2, normal, line width.
                vc.addVertex(floats[fb], floats[fb + 1], floats[fb + 2]);

                if ((flags & 0x02) != 0) {
                    vc.setColor(ints[ib]);
                }
                if ((flags & 0x04) != 0) {
                    vc.setUv(floats[fb + 3], floats[fb + 4]);
                }
                if ((flags & 0x08) != 0) {
                    int packed = ints[ib + 1];
                    vc.setUv1(packed & 0xFFFF, packed >>> 16);
                }
                if ((flags & 0x10) != 0) {
                    int packed = ints[ib + 2];
                    vc.setUv2(packed & 0xFFFF, packed >>> 16);
                }
                if ((flags & 0x20) != 0) {
                    vc.setNormal(floats[fb + 5], floats[fb + 6], floats[fb + 7]);
                }
                if ((flags & 0x40) != 0) {
                    vc.setLineWidth(floats[fb + 8]);
                }
            }
        }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            ++vertexCount;
            
            // Capacity doubles when the new vertex would overflow. The 65th vertex needs 715
            // floats against 704, so floats grows to 1408; it needs 195 ints against 192, so ints
            // grows to 384.
            if (vertexCount * 11 > floats.length) {
                floats = Arrays.copyOf(floats, floats.length * 2);
            }
            if (vertexCount * 3 > ints.length) {
                ints = Arrays.copyOf(ints, ints.length * 2);
            }

            int base = floatOffset();
            floats[base] = x;
            floats[base + 1] = y;
            floats[base + 2] = z;

            flags |= 0x01;
            return this;
        }

        @Override
        public VertexConsumer setColor(int r, int g, int b, int a) {
            // Packs into ARGB with each channel masked to 8 bits; r=255, g=128, b=0, a=255 becomes
            // 0xFFFF8000.
            return setColor(
                ((a & 0xFF) << 24) |
                ((r & 0xFF) << 16) |
                ((g & 0xFF) << 8) |
                (b & 0xFF)
            );
        }

        @Override
        public VertexConsumer setColor(int argb) {
            ints[intOffset()] = argb;
            flags |= 0x02;
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            int base = floatOffset();
            floats[base + 3] = u;
            floats[base + 4] = v;
            flags |= 0x04;
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            // u takes the low 16 bits and v the high 16, which replay splits back with a mask and
            // an unsigned shift. Values in 0..65535 round-trip; u=240, v=15 stores 0x000F00F0.
            ints[intOffset() + 1] = (u & 0xFFFF) | (v << 16);
            flags |= 0x08;
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            ints[intOffset() + 2] = (u & 0xFFFF) | (v << 16);
            flags |= 0x10;
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            int base = floatOffset();
            floats[base + 5] = x;
            floats[base + 6] = y;
            floats[base + 7] = z;
            flags |= 0x20;
            return this;
        }

        @Override
        public VertexConsumer setLineWidth(float w) {
            floats[floatOffset() + 8] = w;
            flags |= 0x40;
            return this;
        }
    }

    /**
     * Pairs a render type with its recorder so flush can submit in queue order.
     */
    private static final class BatchSegment {
        private final RenderType renderType;
        private final BatchedVertexConsumer buffer;

        BatchSegment(RenderType renderType, BatchedVertexConsumer buffer) {
            this.renderType = renderType;
            this.buffer = buffer;
        }

        public RenderType getRenderType() {
            return renderType;
        }

        public BatchedVertexConsumer getBuffer() {
            return buffer;
        }
    }
}
