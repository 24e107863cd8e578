/* Stand-in for Blaze3D's RenderPipeline: a named pipeline (shaders, format) that draws are recorded with. */
package com.mojang.blaze3d.pipeline;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.resources.Identifier;

public record RenderPipeline(String location, String vertexShader, String fragmentShader,
        List<BindGroupLayout> bindGroupLayouts, VertexFormat vertexFormat, PrimitiveTopology primitiveTopology) {
    public RenderPipeline(String location) { this(location, null, null); }
    public RenderPipeline(String location, String vertexShader, String fragmentShader) {
        this(location, vertexShader, fragmentShader, List.of(), null, null);
    }

    public static Builder builder() { return new Builder(); }

    /** Collects a pipeline's parts as the game's builder does. */
    public static final class Builder {
        private final List<BindGroupLayout> layouts = new ArrayList<>();
        private Identifier location, vertexShader, fragmentShader;
        private VertexFormat vertexFormat;
        private PrimitiveTopology topology;

        public Builder withBindGroupLayout(BindGroupLayout layout) { layouts.add(layout); return this; }
        public Builder withLocation(Identifier id) { location = id; return this; }
        public Builder withVertexShader(Identifier id) { vertexShader = id; return this; }
        public Builder withFragmentShader(Identifier id) { fragmentShader = id; return this; }
        /** The stand-in draws from binding 0 only. */
        public Builder withVertexBinding(int binding, VertexFormat format) { if (binding == 0) vertexFormat = format; return this; }
        public Builder withPrimitiveTopology(PrimitiveTopology t) { topology = t; return this; }

        public RenderPipeline build() {
            // Only a missing location fails here, as a NullPointerException; missing shaders,
            // vertex format or topology are kept as null, where the game's builder rejects a
            // pipeline that lacks them.
            return new RenderPipeline(location.toString(), vertexShader == null ? null : vertexShader.toString(),
                    fragmentShader == null ? null : fragmentShader.toString(), List.copyOf(layouts), vertexFormat, topology);
        }
    }

    @Override public String toString() { return location; }
}
