/*
 * Runs each client tick: it works out whether the music feature is on, keeps NowPlayingMonitor
 * started or stopped to match, then spawns note particles beside other players whose worn cosmetic
 * spec mentions headphones. The static active flag records whether the monitor was started here,
 * so start and stop are called only when the on state changes. While on, the monitor is restarted
 * at most once every 3 s if it reports itself inactive.
 */
package com.tornevan.hud;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.entity.player.Player;

/**
 * Floating note particles around other players wearing a headphones
 * cosmetic, shown while the music feature is enabled. Also keeps the
 * now-playing monitor running in step with that setting.
 */
public final class HeadphonesParticles {

    private static boolean active;
    private static long lastToggleMs;
    private static int tick;
    private static boolean lastOn;
    private static boolean logged;

    private HeadphonesParticles() {
    }

    // ---------- called every client tick ----------

    public static void tickEffects(Minecraft mc) {
        boolean on = ClientSettings.musicEnabled
                && License.isUsable()
                && NowPlayingMonitor.isAvailable();

        // (Re)start the monitor when the setting flips or when it
        // died while we still want data (self-healing, rate-limited).
        if (on && !active) {
            NowPlayingMonitor.start();
            active = true;
        } else if (!on && active) {
            NowPlayingMonitor.stop();
            active = false;
        } else if (on && active && !NowPlayingMonitor.isActive()) {
            long now = System.currentTimeMillis();
            if (now - lastToggleMs > 3000) {
                lastToggleMs = now;
                NowPlayingMonitor.stop();
                NowPlayingMonitor.start();
            }
        }

        if (!on) return;
        spawnNotes(mc);
    }

    private static void spawnNotes(Minecraft mc) {
        ClientLevel level = mc.level;
        if (level == null) return;
        tick++;
        for (Player p : level.players()) {
            if (p == mc.player) continue;
            String spec = CosmeticCatalog.getWornSpecFor(p.getId());
            if (spec.isEmpty() || !spec.contains("headphones")) continue;
            // Each player gets a note only on every ninth tick, offset by entity id so different
            // players' notes are staggered.
            if ((tick + p.getId()) % 9 != 0) continue;

            // Body yaw in radians. side places the note 0.30–0.36 blocks to the left or right, fwd
            // jitters it up to 0.09 along the facing direction, and ay puts it just above eye
            // height.
            float yaw = p.yBodyRot * ((float) Math.PI / 180f);
            double side = (Math.random() < 0.5 ? -1.0 : 1.0) * (0.3 + Math.random() * 0.06);
            double fwd = (Math.random() - 0.5) * 0.18;
            double ax = p.getX() - Math.cos(yaw) * side + Math.sin(yaw) * fwd;
            double az = p.getZ() - Math.sin(yaw) * side - Math.cos(yaw) * fwd;
            double ay = p.getEyeY() + 0.18 + Math.random() * 0.14;
            level.addParticle(ParticleTypes.NOTE, ax, ay, az, Math.random(), 0.0, 0.0);
        }
    }
}
