/* Stand-in for Minecraft's Scoreboard: teams by player name, objectives, display slots and scores. */
package net.minecraft.world.scores;

import java.util.LinkedHashMap;
import java.util.Map;

public class Scoreboard {
    private final Map<String, PlayerTeam> teams = new LinkedHashMap<>();

    public PlayerTeam addPlayerTeam(String name) { return teams.computeIfAbsent(name, PlayerTeam::new); }
    public void addPlayerToTeam(String player, PlayerTeam team) {
        teams.values().forEach(t -> t.getPlayers().remove(player));
        team.getPlayers().add(player);
    }
    private final Map<String, Objective> objectives = new LinkedHashMap<>();
    private final Map<DisplaySlot, Objective> displayObjectives = new java.util.EnumMap<>(DisplaySlot.class);
    private final Map<Objective, Map<String, PlayerScoreEntry>> scores = new java.util.HashMap<>();

    public Objective addObjective(String name, net.minecraft.network.chat.Component displayName) {
        Objective o = objectives.get(name);
        // Updates the display name of an existing objective, where Minecraft throws when the name
        // is already taken.
        if (o == null) objectives.put(name, o = new Objective(this, name, displayName));
        else o.setDisplayName(displayName);
        return o;
    }
    public Objective getObjective(String name) { return objectives.get(name); }
    public void setDisplayObjective(DisplaySlot slot, Objective o) { displayObjectives.put(slot, o); }
    public Objective getDisplayObjective(DisplaySlot slot) { return displayObjectives.get(slot); }
    /** Sets a score line (the server's set-score packet); display null shows the owner's name. */
    public void setScore(String owner, Objective o, int value, net.minecraft.network.chat.Component display) {
        scores.computeIfAbsent(o, k -> new LinkedHashMap<>()).put(owner, new PlayerScoreEntry(owner, value, display));
    }
    public void resetScore(String owner, Objective o) { scores.getOrDefault(o, new LinkedHashMap<>()).remove(owner); }
    public java.util.Collection<PlayerScoreEntry> listPlayerScores(Objective o) {
        return java.util.List.copyOf(scores.getOrDefault(o, Map.of()).values());
    }

    public PlayerTeam getPlayersTeam(String player) {
        for (PlayerTeam t : teams.values()) if (t.getPlayers().contains(player)) return t;
        return null;
    }
}
