/* Stand-in for Blaze3D's RenderPipeline: a named pipeline (shaders, format) that draws are recorded with. */
package com.mojang.blaze3d.pipeline;

public record RenderPipeline(String location, String vertexShader, String fragmentShader) {
    public RenderPipeline(String location) { this(location, null, null); }
    @Override public String toString() { return location; }
}
