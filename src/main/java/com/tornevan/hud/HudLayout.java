/*
 * Describes an element an editor can move and resize. Position is stored as fractions of the free
 * space left after removing the element's scaled size. resolveX and resolveY turn those fractions
 * into the pixel corner when the element is drawn. A fraction of 0 puts the element on the left or
 * top edge, and 1 puts its far edge on the right or bottom edge.
 */
package com.tornevan.hud;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * A HUD element that can be repositioned and rescaled.
 *
 * <p>{@code relX}/{@code relY} give where the element sits on the screen as a fraction of the
 * freely-movable range, so an element stays proportionally placed as the window resizes.
 * {@link #resolveX(int)} / {@link #resolveY(int)} turn those fractions into the top-left pixel the
 * element actually draws at — callers pass that straight into {@code render}.</p>
 */
public interface HudLayout {
    /** Short name of the element, e.g. "the Now Playing card". */
    String getLabel();

    /** Rendered width at the element's current scale. */
    float getWidth();

    /** Rendered height at the element's current scale. */
    float getHeight();

    /** X position, as a fraction of the movable screen range. */
    float getRelX();

    /** Y position, as a fraction of the movable screen range. */
    float getRelY();

    /**
     * Both values are fractions that resolveX and resolveY read back; nothing in this interface
     * clamps them.
     */
    void setPosition(float relX, float relY);

    /** Relative size multiplier. */
    float getScale();

    void setScale(float scale);

    /** Return just this element to its default position and scale. */
    void resetLayout();

    /** Draw the element with its top-left corner at {@code (x, y)} in GUI space, at its scale. */
    void render(GuiGraphicsExtractor ctx, float x, float y);

    /** Top-left X computed from the position fraction. */
    default float resolveX(int screenWidth) {
        // Example: with a screen 480 wide, a width of 163.2 and relX 0.5, the result is 0.5 ×
        // 316.8 = 158.4. An element as wide as the screen or wider gets a range of 1, so the
        // result is just relX.
        return getRelX() * Math.max(1f, screenWidth - getWidth());
    }

    /** Top-left Y computed from the position fraction. */
    default float resolveY(int screenHeight) {
        return getRelY() * Math.max(1f, screenHeight - getHeight());
    }
}
