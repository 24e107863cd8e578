/*
 * Stand-in for Minecraft's DynamicUniforms: writes a DynamicTransforms block (std140: mat4
 * ModelViewMat, vec4 ColorModulator, vec3 ModelOffset, mat4 TextureMat) into a buffer and hands
 * back its slice.
 */
package net.minecraft.client.renderer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.joml.Matrix4fc;
import org.joml.Vector3fc;
import org.joml.Vector4fc;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;

public class DynamicUniforms {
    /** Bytes of one DynamicTransforms block. */
    public static final int TRANSFORM_SIZE = 160;

    public GpuBufferSlice writeTransform(Matrix4fc modelView, Vector4fc colorModulator, Vector3fc modelOffset, Matrix4fc textureMatrix) {
        ByteBuffer b = ByteBuffer.allocateDirect(TRANSFORM_SIZE).order(ByteOrder.nativeOrder()); // JOML writes direct buffers
        modelView.get(0, b);
        colorModulator.get(64, b);
        modelOffset.get(80, b);
        textureMatrix.get(96, b);
        return new GpuBuffer("DynamicTransforms", 0, b).slice();
    }

    /** The block a slice written here holds, as text; each TextureMat column also as a #RRGGBB colour. */
    public static String describeTransform(GpuBufferSlice slice) {
        ByteBuffer b = slice.buffer().data();
        int o = (int) slice.offset();
        StringBuilder s = new StringBuilder("ColorModulator=").append(vec(b, o + 64, 4))
                .append(" ModelOffset=").append(vec(b, o + 80, 3)).append(" TextureMat=[");
        for (int col = 0; col < 4; col++) {
            int at = o + 96 + col * 16;
            if (col > 0) s.append(", ");
            s.append(String.format("#%02X%02X%02X/%.2f", channel(b, at), channel(b, at + 4), channel(b, at + 8), b.getFloat(at + 12)));
        }
        return s.append(']').toString();
    }

    private static int channel(ByteBuffer b, int at) { return Math.round(Math.max(0f, Math.min(1f, b.getFloat(at))) * 255f); }

    private static String vec(ByteBuffer b, int at, int n) {
        StringBuilder s = new StringBuilder("(");
        for (int i = 0; i < n; i++) s.append(i > 0 ? "," : "").append(String.format("%.3f", b.getFloat(at + i * 4)));
        return s.append(')').toString();
    }
}
