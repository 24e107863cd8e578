#version 150
// Placeholder for the custom sky's fragment shader: a flat fill in the preset's first colour
// (TextureMat column 0, see CustomSkyRenderer.renderSky).

#moj_import <minecraft:dynamictransforms.glsl>

out vec4 fragColor;

void main() {
    fragColor = vec4(TextureMat[0].rgb, 1.0);
}
