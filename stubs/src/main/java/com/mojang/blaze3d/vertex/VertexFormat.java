/* Stand-in for Blaze3D's VertexFormat: a named vertex layout with its size in bytes. */
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    public enum IndexType {
        SHORT(2), INT(4);

        public final int bytes;

        IndexType(int bytes) { this.bytes = bytes; }

        public static IndexType least(int indexCount) { return (indexCount & 0xFFFF0000) != 0 ? INT : SHORT; }
    }

    private final String name;
    private final int vertexSize;

    public VertexFormat(String name, int vertexSize) {
        this.name = name;
        this.vertexSize = vertexSize;
    }

    public int getVertexSize() { return vertexSize; }
    @Override public String toString() { return name; }
}
