/*
 * Stand-in for Blaze3D's RenderPass. Not a renderer: it records what it is given (target,
 * pipeline and whether its shaders are found, uniforms, vertex and index buffers, draws) and, when
 * closed, adds itself to its device's passes of the frame. A pipeline whose shader files are
 * missing does not compile, so its draws are skipped, as in the game.
 */
package com.mojang.blaze3d.systems;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;

import org.joml.Vector4fc;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.DynamicUniforms;
import net.minecraft.resources.Identifier;

public class RenderPass implements AutoCloseable {
    private final GpuDevice device;
    public final String label;
    private final String target;
    private RenderPipeline pipeline;
    private String shaders = "";
    public final Map<String, GpuBufferSlice> uniforms = new LinkedHashMap<>();
    private GpuBufferSlice vertexBuffer;
    private GpuBuffer indexBuffer;
    private VertexFormat.IndexType indexType;
    /** What each draw drew, or why it was skipped. */
    public final List<String> draws = new ArrayList<>();
    /** Vertices drawn by this pass. */
    public int vertices;

    RenderPass(GpuDevice device, String label, GpuTextureView color, Optional<Vector4fc> clearColor,
            GpuTextureView depth, OptionalDouble clearDepth) {
        this.device = device;
        this.label = label;
        this.target = color + (depth == null ? "" : " + " + depth)
                + (clearColor.isPresent() || clearDepth.isPresent() ? " (cleared)" : "");
    }

    public void setPipeline(RenderPipeline pipeline) {
        this.pipeline = pipeline;
        shaders = pipeline.vertexShader() == null ? "" : shaderState(pipeline.vertexShader(), "vsh") + ", " + shaderState(pipeline.fragmentShader(), "fsh");
    }

    /** A shader the pipeline names, looked up where the game loads it: assets/<ns>/shaders/<path>.<ext>. */
    private static String shaderState(String id, String ext) {
        Identifier i = Identifier.parse(id);
        String path = "assets/" + i.getNamespace() + "/shaders/" + i.getPath() + "." + ext;
        return path + (RenderPass.class.getClassLoader().getResource(path) == null ? " MISSING" : " found");
    }

    private boolean compiled() { return pipeline != null && !shaders.contains("MISSING"); }

    public void setUniform(String name, GpuBufferSlice slice) { uniforms.put(name, slice); }
    public void setVertexBuffer(int slot, GpuBufferSlice slice) { if (slot == 0) vertexBuffer = slice; }
    public void setIndexBuffer(GpuBuffer buffer, VertexFormat.IndexType type) { indexBuffer = buffer; indexType = type; }

    public void drawIndexed(int indexCount, int instanceCount, int firstIndex, int baseVertex, int firstInstance) {
        if (!compiled()) { draws.add("skipped (pipeline not compiled)"); return; }
        int n = (int) (vertexBuffer.length() / pipeline.vertexFormat().getVertexSize());
        vertices += n;
        draws.add(n + " vertices, " + indexCount + " indices (" + indexType + ", " + indexBuffer.size() / indexType.bytes
                + " in buffer), " + instanceCount + " instance(s)");
    }

    public void draw(int firstVertex, int vertexCount) {
        if (!compiled()) { draws.add("skipped (pipeline not compiled)"); return; }
        vertices += vertexCount;
        draws.add(vertexCount + " vertices");
    }

    @Override
    public void close() { device.passes.add(this); }

    /** What the pass was given, as the console prints it. */
    public String describe() {
        StringBuilder s = new StringBuilder("pass \"" + label + "\" into " + target + "\n");
        s.append("    pipeline ").append(pipeline);
        if (pipeline != null && pipeline.vertexShader() != null) {
            s.append(" [").append(shaders).append("] ").append(pipeline.vertexFormat()).append(' ')
                    .append(pipeline.primitiveTopology()).append(" layouts ").append(pipeline.bindGroupLayouts());
        }
        s.append("\n    uniforms");
        uniforms.forEach((name, slice) -> s.append(' ').append(name)
                .append(slice.buffer().label().equals("DynamicTransforms") ? "{" + DynamicUniforms.describeTransform(slice) + "}" : ""));
        s.append("\n    drew ").append(draws.isEmpty() ? "nothing" : String.join("; ", draws));
        return s.toString();
    }
}
