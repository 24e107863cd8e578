/* Stand-in for Minecraft's InputWithModifiers. */
package net.minecraft.client.input;

public interface InputWithModifiers {
    int modifiers();
    default boolean hasShiftDown() { return (modifiers() & 1) != 0; }
    default boolean hasControlDown() { return (modifiers() & 2) != 0; }
}
