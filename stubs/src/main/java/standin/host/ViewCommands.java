/*
 * Stand-in console commands for the camera, the mouse outside screens, the tab list, the sidebar
 * scoreboard and what rides on players. Each does what the player, the game or the server would
 * (server text takes &a-style colour codes, &#RRGGBB colours and &l bold), then prints what came of it.
 */
package standin.host;

import java.util.UUID;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.PlayerTabOverlay;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.TextDisplayEntityRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.scores.DisplaySlot;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.Scoreboard;

final class ViewCommands {
    private static final int[] LEGACY = {0x000000, 0x0000AA, 0x00AA00, 0x00AAAA, 0xAA0000, 0xAA00AA, 0xFFAA00, 0xAAAAAA,
            0x555555, 0x5555FF, 0x55FF55, 0x55FFFF, 0xFF5555, 0xFF55FF, 0xFFFF55, 0xFFFFFF};

    private ViewCommands() {}

    static void register(Console c) {
        // look <dx> <dy>: the mouse moves by (dx, dy) pixels with no screen open; the next frame turns the view.
        c.register("look", a -> {
            Minecraft mc = c.mc();
            mc.mouseHandler.onMove(0L, mc.mouseHandler.xpos() + Double.parseDouble(a[1]), mc.mouseHandler.ypos() + Double.parseDouble(a[2]));
            mc.renderFrame();
            printCamera(c);
        });
        // wheel <amount>: the scroll wheel turns outside the console's screen clicks (the screen, else the hotbar).
        c.register("wheel", a -> {
            Minecraft mc = c.mc();
            mc.mouseHandler.onScroll(0L, 0, Double.parseDouble(a[1]));
            c.out().println("wheel " + a[1] + (mc.gui.screen() != null ? " to the screen"
                    : mc.player != null ? "; hotbar slot " + mc.player.getInventory().getSelectedSlot() : ""));
        });
        // camera: draws a frame and prints where the camera looks, its field of view and the player's rotation.
        c.register("camera", a -> {
            c.mc().renderFrame();
            printCamera(c);
        });
        // view first|back|front: the camera perspective (F5).
        c.register("view", a -> {
            CameraType type = switch (a[1]) {
                case "back" -> CameraType.THIRD_PERSON_BACK;
                case "front" -> CameraType.THIRD_PERSON_FRONT;
                default -> CameraType.FIRST_PERSON;
            };
            c.mc().options.setCameraType(type);
            c.out().println("view " + type);
        });
        // bind <mapping> [key]: rebinds a key mapping in the controls screen (options.txt is saved); prints the binding.
        c.register("bind", a -> {
            Minecraft mc = c.mc();
            KeyMapping k = java.util.Arrays.stream(mc.options.keyMappings).filter(m -> m.getName().equals(a[1])).findFirst().orElse(null);
            if (k == null) { c.out().println("no key mapping " + a[1]); return; }
            if (a.length > 2) {
                k.setKey(InputConstants.getKey("key.keyboard." + a[2]));
                KeyMapping.resetMapping();
                mc.options.save();
            }
            c.out().println(k.getName() + " is bound to " + k.saveString());
        });
        // latency <ms>: how long the server takes to answer a ping.
        c.register("latency", a -> {
            if (c.mc().getConnection() == null) { c.out().println("not in a world"); return; }
            c.mc().getConnection().serverLatencyMs = Long.parseLong(a[1]);
            c.out().println("server answers pings after " + a[1] + " ms");
        });
        // tab [header|footer <text>] [ping <player> <ms>] [name <player> <text>]: the server's tab list; prints it.
        c.register("tab", a -> tab(c, a));
        // sidebar <title> | sidebar clear: the server shows an objective in the sidebar (or none).
        c.register("sidebar", a -> {
            Scoreboard sb = scoreboard(c);
            if (sb == null) return;
            if (a.length > 1 && a[1].equals("clear")) {
                sb.setDisplayObjective(DisplaySlot.SIDEBAR, null);
                c.out().println("sidebar cleared");
                return;
            }
            Objective o = sb.addObjective("sidebar", styled(Console.rest(a, 1)));
            sb.setDisplayObjective(DisplaySlot.SIDEBAR, o);
            c.out().println("sidebar shows \"" + o.getDisplayName().getString() + "\"");
        });
        // score <owner> <value> [text]: a line of the sidebar objective, shown as [text] when given.
        c.register("score", a -> {
            Scoreboard sb = scoreboard(c);
            if (sb == null) return;
            Objective o = sb.getDisplayObjective(DisplaySlot.SIDEBAR);
            if (o == null) { c.out().println("no sidebar objective (sidebar <title> first)"); return; }
            sb.setScore(a[1], o, Integer.parseInt(a[2]), a.length > 3 ? styled(Console.rest(a, 3)) : null);
            c.out().println("sidebar \"" + o.getDisplayName().getString() + "\":");
            sb.listPlayerScores(o).stream().sorted((x, y) -> Integer.compare(y.value(), x.value()))
                    .forEach(e -> c.out().println("  " + e.value() + " " + e.ownerName().getString() + (e.isHidden() ? " (hidden)" : "")));
        });
        // rider <player> <name>: the server puts an invisible armour stand with a visible name on the player.
        c.register("rider", a -> {
            AbstractClientPlayer p = player(c, a[1]);
            if (p == null) return;
            ArmorStand stand = new ArmorStand(UUID.randomUUID());
            stand.setInvisible(true);
            stand.setCustomName(styled(Console.rest(a, 2)));
            stand.setCustomNameVisible(true);
            stand.startRiding(p);
            c.mc().level.entities.add(stand);
            c.out().println("invisible armour stand " + stand.getId() + " \"" + stand.getCustomName().getString() + "\" rides " + p.getScoreboardName());
        });
        // textdisplay <player> <text>: a text display ("|" breaks lines) riding on the player.
        c.register("textdisplay", a -> {
            AbstractClientPlayer p = player(c, a[1]);
            if (p == null) return;
            Display.TextDisplay display = new Display.TextDisplay(UUID.randomUUID());
            display.setText(styled(Console.rest(a, 2).replace("|", "\n")));
            display.startRiding(p);
            c.mc().level.entities.add(display);
            c.out().println("text display " + display.getId() + " rides " + p.getScoreboardName());
        });
        // nametags: draws a frame and prints what each entity shows above it (other fonts as [font U+XXXX]).
        c.register("nametags", a -> {
            Minecraft mc = c.mc();
            if (mc.level == null) { c.out().println("not in a world"); return; }
            mc.renderFrame();
            var states = mc.getEntityRenderDispatcher().lastStates;
            c.out().println("entities drawn: " + states.size());
            for (EntityRenderState s : states) {
                StringBuilder line = new StringBuilder("  " + s.entityType + (s.isInvisible ? " (invisible)" : "") + ": ");
                line.append(s.nameTag == null ? "no name tag" : "name tag \"" + describe(s.nameTag.getVisualOrderText()) + "\"");
                if (s instanceof TextDisplayEntityRenderState t && t.cachedInfo != null) {
                    line.append("; text");
                    for (Display.TextDisplay.CachedLine l : t.cachedInfo.lines()) line.append(" \"").append(describe(l.contents())).append('"');
                }
                c.out().println(line);
            }
        });
    }

    private static void printCamera(Console c) {
        Minecraft mc = c.mc();
        if (mc.player == null) { c.out().println("not in a world"); return; }
        Camera cam = mc.gameRenderer.mainCamera();
        c.out().println(String.format(java.util.Locale.ROOT,
                "camera yaw %.1f pitch %.1f, fov %.2f (options %d), view %s; player yaw %.1f pitch %.1f",
                cam.yRot(), cam.xRot(), mc.gameRenderer.getFov(), mc.options.fov, mc.options.getCameraType(),
                mc.player.getYRot(), mc.player.getXRot()));
    }

    private static void tab(Console c, String[] a) {
        Minecraft mc = c.mc();
        if (mc.getConnection() == null) { c.out().println("not in a world"); return; }
        PlayerTabOverlay tab = mc.gui.hud.getTabList();
        if (a.length > 1) {
            switch (a[1]) {
                case "header" -> tab.setHeader(styled(Console.rest(a, 2)));
                case "footer" -> tab.setFooter(styled(Console.rest(a, 2)));
                case "ping", "name" -> {
                    PlayerInfo info = mc.getConnection().getOnlinePlayers().stream()
                            .filter(i -> i.getProfile().name().equals(a[2])).findFirst().orElse(null);
                    if (info == null) { c.out().println("no tab entry for " + a[2] + " (player <name> <uuid> adds one)"); return; }
                    if (a[1].equals("ping")) info.setLatency(Integer.parseInt(a[3]));
                    else info.setTabListDisplayName(styled(Console.rest(a, 3)));
                }
                default -> { c.out().println("usage: tab [header|footer <text>] [ping <player> <ms>] [name <player> <text>]"); return; }
            }
        }
        c.out().println("tab header: " + text(tab.getHeader()));
        for (PlayerInfo i : mc.getConnection().getOnlinePlayers()) {
            c.out().println("  " + i.getProfile().name() + " " + i.getLatency() + " ms"
                    + (i.getTabListDisplayName() == null ? "" : " shown as \"" + i.getTabListDisplayName().getString() + "\""));
        }
        c.out().println("tab footer: " + text(tab.getFooter()));
    }

    private static String text(Component c) { return c == null ? "(none)" : "\"" + c.getString() + "\""; }

    private static Scoreboard scoreboard(Console c) {
        if (c.mc().level == null) { c.out().println("not in a world"); return null; }
        return c.mc().level.getScoreboard();
    }

    private static AbstractClientPlayer player(Console c, String name) {
        if (c.mc().level == null) { c.out().println("not in a world"); return null; }
        AbstractClientPlayer p = c.mc().level.players().stream().filter(x -> x.getScoreboardName().equals(name)).findFirst().orElse(null);
        if (p == null) c.out().println("no player " + name + " in the world");
        return p;
    }

    /** Text with runs in other fonts written as [font U+XXXX]. */
    private static String describe(FormattedCharSequence seq) {
        StringBuilder sb = new StringBuilder();
        for (FormattedCharSequence.Run run : seq.runs()) {
            if (run.style().getFont().equals(FontDescription.DEFAULT)) { sb.append(run.text()); continue; }
            String id = run.style().getFont() instanceof FontDescription.Resource r ? r.id().toString() : String.valueOf(run.style().getFont());
            sb.append('[').append(id);
            run.text().codePoints().forEach(cp -> sb.append(String.format(" U+%04X", cp)));
            sb.append(']');
        }
        return sb.toString();
    }

    /** Server text: &0-&f colours, &#RRGGBB colours, &l bold, &r reset. */
    static Component styled(String text) {
        MutableComponent out = Component.empty();
        Style style = Style.EMPTY;
        StringBuilder run = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            Style next = null;
            int skip = 0;
            if (ch == '&' && i + 7 < text.length() && text.charAt(i + 1) == '#' && text.substring(i + 2, i + 8).matches("[0-9a-fA-F]{6}")) {
                next = style.withColor(Integer.parseInt(text.substring(i + 2, i + 8), 16));
                skip = 7;
            } else if (ch == '&' && i + 1 < text.length()) {
                char code = Character.toLowerCase(text.charAt(i + 1));
                int idx = "0123456789abcdef".indexOf(code);
                if (idx >= 0) next = Style.EMPTY.withColor(LEGACY[idx]);
                else if (code == 'l') next = style.withBold(true);
                else if (code == 'r') next = Style.EMPTY;
                skip = 1;
            }
            if (next == null) { run.append(ch); continue; }
            if (run.length() > 0) out.append(Component.literal(run.toString()).setStyle(style));
            run.setLength(0);
            style = next;
            i += skip;
        }
        if (run.length() > 0) out.append(Component.literal(run.toString()).setStyle(style));
        return out;
    }
}
