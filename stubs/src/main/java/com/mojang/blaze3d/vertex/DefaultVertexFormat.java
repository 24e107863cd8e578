/* Stand-in for Blaze3D's DefaultVertexFormat: the vertex layouts the game defines. */
package com.mojang.blaze3d.vertex;

public final class DefaultVertexFormat {
    /** Three floats of position. */
    public static final VertexFormat POSITION = new VertexFormat("POSITION", 12);

    private DefaultVertexFormat() {}
}
