/* Stand-in for Minecraft's PlayerScoreEntry: one score line of an objective. */
package net.minecraft.world.scores;

import net.minecraft.network.chat.Component;

public record PlayerScoreEntry(String owner, int value, Component display) {
    /** Owners starting with '#' are not shown, as in vanilla. */
    public boolean isHidden() { return owner.startsWith("#"); }

    public Component ownerName() { return display != null ? display : Component.literal(owner); }

    /** The score as the sidebar shows it by default: red digits. */
    public Component formatValue() { return Component.literal(Integer.toString(value)).withColor(0xFF5555); }
}
