/* Stand-in for Blaze3D's PrimitiveTopology: how a draw's vertices form primitives. */
package com.mojang.blaze3d;

public enum PrimitiveTopology {
    TRIANGLES(3, 3),
    QUADS(4, 6);

    /** Vertices per primitive, and indices that primitive takes once split into triangles. */
    public final int primitiveLength, indexLength;

    PrimitiveTopology(int primitiveLength, int indexLength) {
        this.primitiveLength = primitiveLength;
        this.indexLength = indexLength;
    }

    public int indexCount(int vertices) { return vertices / primitiveLength * indexLength; }
}
