/*
 * Gives renderers a vertex consumer per render type; the nested sub-interface adds releasing the
 * consumer held for one type, and GeometryBatcher implements that pair.
 */
package com.tornevan.hud;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.rendertype.RenderType;

/**
 * Vertex buffer supplier.
 */
public interface VertexSource {
    
    /**
     * Retrieves a vertex consumer for the specified render type.
     *
     * @param renderType Render type to write vertices for
     * @return Vertex write interface
     */
    VertexConsumer getBuffer(RenderType renderType);

    interface ResettableVertexSource extends VertexSource {
        /**
         * Releases the buffer currently held for a render type.
         *
         * @param renderType Render type whose buffer is released
         */
        void discard(RenderType renderType);
    }
}
