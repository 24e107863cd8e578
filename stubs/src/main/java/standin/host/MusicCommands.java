/*
 * Stand-in console commands for now playing (part of the stand-in host, not Minecraft): a media app
 * writing config/tornevan/nowplaying.json, real time passing while the game runs, and the particles
 * the level spawned.
 */
package standin.host;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.JsonObject;

import net.fabricmc.loader.api.FabricLoader;

final class MusicCommands {
    private MusicCommands() {}

    static void register(Console c) {
        // nowplaying <playing|paused> <pos s> <dur s> <app> <Artist> - <Title>: a media app writes the
        // now-playing file, sampled now. nowplaying raw <text>: the file holds exactly that text.
        c.register("nowplaying", a -> {
            Path file = FabricLoader.getInstance().getConfigDir().resolve("tornevan").resolve("nowplaying.json");
            String text;
            if (a.length > 1 && a[1].equals("raw")) {
                text = Console.rest(a, 2);
            } else {
                String track = Console.rest(a, 5);
                int dash = track.indexOf(" - ");
                JsonObject o = new JsonObject();
                o.addProperty("app", a[4]);
                o.addProperty("title", dash < 0 ? track : track.substring(dash + 3));
                o.addProperty("artist", dash < 0 ? "" : track.substring(0, dash));
                o.addProperty("status", a[1]);
                o.addProperty("pos", Math.round(Double.parseDouble(a[2]) * 1000));
                o.addProperty("dur", Math.round(Double.parseDouble(a[3]) * 1000));
                o.addProperty("art", "");
                o.addProperty("t", System.currentTimeMillis());
                text = o.toString();
            }
            try {
                Files.createDirectories(file.getParent());
                Files.writeString(file, text, StandardCharsets.UTF_8);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            c.out().println("wrote " + file + ": " + text);
        });
        // wait <ms>: real time passes while the game runs: a client tick and a frame every 50 ms.
        c.register("wait", a -> {
            long ms = Long.parseLong(a[1]);
            long end = System.currentTimeMillis() + ms;
            int ticks = 0;
            while (System.currentTimeMillis() < end) {
                try {
                    Thread.sleep(Math.min(50, Math.max(1, end - System.currentTimeMillis())));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
                c.mc().tick();
                c.mc().renderFrame();
                ticks++;
            }
            c.out().println("waited " + ms + " ms (" + ticks + " ticks and frames)");
        });
        // particles: what the level spawned since the last time this was asked.
        c.register("particles", a -> {
            if (c.mc().level == null) { c.out().println("not in a world"); return; }
            c.out().println("particles: " + c.mc().level.particles.size());
            c.mc().level.particles.forEach(p -> c.out().println("  " + p));
            c.mc().level.particles.clear();
        });
    }
}
