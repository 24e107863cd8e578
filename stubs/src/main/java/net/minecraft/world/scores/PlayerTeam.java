/* Stand-in for Minecraft's PlayerTeam: a team with a prefix and suffix around member names. */
package net.minecraft.world.scores;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class PlayerTeam {
    private final String name;
    private final Set<String> players = new LinkedHashSet<>();
    private Component prefix = Component.empty();
    private Component suffix = Component.empty();

    public PlayerTeam(String name) { this.name = name; }

    public String getName() { return name; }
    public Set<String> getPlayers() { return players; }
    public Component getPlayerPrefix() { return prefix; }
    public Component getPlayerSuffix() { return suffix; }
    public void setPlayerPrefix(Component c) { prefix = c == null ? Component.empty() : c; }
    public void setPlayerSuffix(Component c) { suffix = c == null ? Component.empty() : c; }

    public static MutableComponent formatNameForTeam(PlayerTeam team, Component name) {
        MutableComponent out = Component.empty();
        // Puts no team colour on the name, unlike Minecraft, which also styles it with the team's
        // colour.
        if (team != null) out.append(team.prefix.copy());
        out.append(name.copy());
        if (team != null) out.append(team.suffix.copy());
        return out;
    }
}
