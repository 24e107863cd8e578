/*
 * Stand-in console commands (part of the stand-in host, not Minecraft) for the sky and the room
 * decor: the render passes of a frame, the server moving the player to another dimension, and the
 * player pointing the crosshair at a block face.
 */
package standin.host;

import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.level.Level;

final class SkyCommands {
    private SkyCommands() {}

    static void register(Console c) {
        // sky: renders a frame and prints each render pass it made, with what the pass was given.
        c.register("sky", a -> {
            Minecraft mc = c.mc();
            mc.renderFrame();
            var passes = RenderSystem.getDevice().passes;
            c.out().println("render passes: " + passes.size() + (mc.level == null ? " (not in a world)" : " in " + mc.level.dimension().identifier()));
            for (RenderPass p : passes) c.out().println("  " + p.describe());
        });
        // dimension <overworld|the_nether|the_end>: the server sends the player there (a new level, as on respawn).
        c.register("dimension", a -> {
            Minecraft mc = c.mc();
            if (mc.level == null) { c.out().println("not in a world"); return; }
            var key = switch (a.length > 1 ? a[1] : "") {
                case "overworld" -> Level.OVERWORLD;
                case "the_nether", "nether" -> Level.NETHER;
                case "the_end", "end" -> Level.END;
                default -> null;
            };
            if (key == null) { c.out().println("dimension: overworld, the_nether or the_end"); return; }
            ClientLevel level = new ClientLevel(key);
            level.players.add(mc.player);
            mc.level = level;
            c.out().println("player is now in " + key.identifier());
        });
        // aim <x> <y> <z> [up|down|north|south|west|east] | aim none: the crosshair on that block's face (default up), or on nothing.
        c.register("aim", a -> {
            Minecraft mc = c.mc();
            if (a.length > 1 && a[1].equals("none")) {
                mc.hitResult = BlockHitResult.miss(Vec3.ZERO, Direction.UP, new BlockPos(0, 0, 0));
                c.out().println("crosshair on nothing");
                return;
            }
            BlockPos pos = new BlockPos(Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3]));
            Direction face = a.length > 4 ? Direction.valueOf(a[4].toUpperCase(java.util.Locale.ROOT)) : Direction.UP;
            Vec3 at = new Vec3(pos.getX() + 0.5 + face.getStepX() * 0.5, pos.getY() + 0.5 + face.getStepY() * 0.5,
                    pos.getZ() + 0.5 + face.getStepZ() * 0.5);
            mc.hitResult = new BlockHitResult(at, face, pos, false);
            c.out().println("crosshair on block " + pos.getX() + " " + pos.getY() + " " + pos.getZ() + " face " + face.name().toLowerCase(java.util.Locale.ROOT));
        });
    }
}
