/* Stand-in for Minecraft's ClientLevel: the joined world, holding its players. */
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.player.AbstractClientPlayer;

public class ClientLevel {
    public final List<AbstractClientPlayer> players = new ArrayList<>();
    public final List<net.minecraft.world.entity.Entity> entities = new ArrayList<>();
    private final net.minecraft.world.scores.Scoreboard scoreboard = new net.minecraft.world.scores.Scoreboard();

    public List<AbstractClientPlayer> players() { return players; }
    public net.minecraft.world.scores.Scoreboard getScoreboard() { return scoreboard; }
    public net.minecraft.world.entity.player.Player getPlayerByUUID(java.util.UUID id) {
        for (AbstractClientPlayer p : players) if (p.getUUID().equals(id)) return p;
        return null;
    }
    public net.minecraft.world.entity.Entity getEntity(int id) {
        for (AbstractClientPlayer p : players) if (p.getId() == id) return p;
        for (net.minecraft.world.entity.Entity e : entities) if (e.getId() == id) return e;
        return null;
    }
}
