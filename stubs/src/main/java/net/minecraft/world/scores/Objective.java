/* Stand-in for Minecraft's Objective: a named score list with a display name. */
package net.minecraft.world.scores;

import net.minecraft.network.chat.Component;

public class Objective {
    private final Scoreboard scoreboard;
    private final String name;
    private Component displayName;

    /**
     * Holds only a name and display name, without Minecraft's criteria and render type.
     */
    public Objective(Scoreboard scoreboard, String name, Component displayName) {
        this.scoreboard = scoreboard;
        this.name = name;
        this.displayName = displayName;
    }

    public Scoreboard getScoreboard() { return scoreboard; }
    public String getName() { return name; }
    public Component getDisplayName() { return displayName; }
    public void setDisplayName(Component c) { displayName = c; }
}
