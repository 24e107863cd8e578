/* Stand-in for Minecraft's ItemStack: only the empty stack (nobody in the stand-in wears armour). */
package net.minecraft.world.item;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack();

    private ItemStack() {}

    public boolean isEmpty() { return this == EMPTY; }
}
