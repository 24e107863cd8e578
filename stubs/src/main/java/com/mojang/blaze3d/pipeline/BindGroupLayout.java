/* Stand-in for Blaze3D's bind-group layout: a named group of uniforms a pipeline declares. */
package com.mojang.blaze3d.pipeline;

public record BindGroupLayout(String name) {
    @Override public String toString() { return name; }
}
