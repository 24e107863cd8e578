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
    private final net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension;
    private final net.minecraft.world.level.lighting.LevelLightEngine lightEngine = new net.minecraft.world.level.lighting.LevelLightEngine();
    /**
     * With no arguments the level is the overworld; Minecraft's ClientLevel has no such
     * constructor.
     */
    public ClientLevel() { this(net.minecraft.world.level.Level.OVERWORLD); }
    public ClientLevel(net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension) { this.dimension = dimension; }
    public net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension() { return dimension; }
    public net.minecraft.world.level.lighting.LevelLightEngine getLightEngine() { return lightEngine; }
    public net.minecraft.world.scores.Scoreboard getScoreboard() { return scoreboard; }
    public net.minecraft.world.entity.player.Player getPlayerByUUID(java.util.UUID id) {
        for (AbstractClientPlayer p : players) if (p.getUUID().equals(id)) return p;
        return null;
    }
    /** The stand-in world is open to the sky everywhere. */
    public boolean canSeeSky(net.minecraft.core.BlockPos pos) { return true; }

    /** Particles spawned since the console last asked: type, position and speed. */
    public final List<String> particles = new ArrayList<>();
    /**
     * This only records a line of text, whereas Minecraft's level hands the particle to its
     * renderer to spawn it.
     */
    public void addParticle(net.minecraft.core.particles.ParticleOptions options, double x, double y, double z,
                            double xd, double yd, double zd) {
        particles.add(String.format(java.util.Locale.ROOT, "%s at %.2f,%.2f,%.2f speed %.2f,%.2f,%.2f",
                options.getType(), x, y, z, xd, yd, zd));
    }
    public net.minecraft.world.entity.Entity getEntity(int id) {
        for (AbstractClientPlayer p : players) if (p.getId() == id) return p;
        for (net.minecraft.world.entity.Entity e : entities) if (e.getId() == id) return e;
        return null;
    }
}
