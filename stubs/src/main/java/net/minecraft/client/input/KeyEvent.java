/* Stand-in for Minecraft's KeyEvent. */
package net.minecraft.client.input;

import com.mojang.blaze3d.platform.InputConstants;

public record KeyEvent(int key, int scancode, int modifiers) implements InputWithModifiers {
    public boolean isEscape() { return key == InputConstants.KEY_ESCAPE; }
    public boolean isConfirmation() { return key == InputConstants.KEY_RETURN || key == InputConstants.KEY_SPACE || key == InputConstants.KEY_NUMPADENTER; }
    /**
     * These four checks ignore Alt, unlike the game's, which also require Alt up.
     */
    public boolean isSelectAll() { return key == InputConstants.KEY_A && hasControlDown() && !hasShiftDown(); }
    public boolean isCopy() { return key == InputConstants.KEY_C && hasControlDown() && !hasShiftDown(); }
    public boolean isCut() { return key == InputConstants.KEY_X && hasControlDown() && !hasShiftDown(); }
    public boolean isPaste() { return key == InputConstants.KEY_V && hasControlDown() && !hasShiftDown(); }
}
