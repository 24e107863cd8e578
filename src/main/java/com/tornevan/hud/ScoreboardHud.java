/*
 * Draws a replacement scoreboard sidebar at the right edge of the screen from an objective's
 * scores. renderSidebar gathers the visible entries, drops region and ping lines, and passes each
 * remaining line through addStatLabel. It then appends a ping line that buildPingLine builds from
 * tab-list text or the player's latency. The panel is as wide as the widest of the bold gradient
 * title and the body lines, and it is centered vertically. addStatLabel finds the stat by the
 * squared RGB distance between run colors and STAT_COLORS, so STAT_COLORS and STAT_LABELS must
 * stay the same length and in the same index order.
 */
package com.tornevan.hud;

import com.tornevan.mixin.TabOverlayAccessor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.PlayerScoreEntry;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;

/**
 * Donut SMP-style custom sidebar: gradient "Donut SMP" title, white stat
 * labels and a ping line on translucent panels. Used in place of the vanilla
 * scoreboard sidebar while the Donut sidebar setting is on. Returns false on
 * any error so the caller can fall back.
 */
public final class ScoreboardHud {
    // Title gradient endpoints.
    private static final int GRAD_START_COLOR = 0x007CFC;
    private static final int GRAD_END_COLOR = 0x00C5F5;
    // Item/value colors mapped to their stat label.
    private static final int[] STAT_COLORS = {
        0x00FF00,
        0xA503FC,
        0xFF0000,
        0xFC7703,
        0x00A6FF,
        0xFFE600
    };
    /**
     * The empty entry at index 4 has no fixed label; addStatLabel picks "Team" when the line text
     * contains "(" and "Keyall" otherwise.
     */
    private static final String[] STAT_LABELS = {"Money", "Shards", "Kills", "Deaths", "", "Playtime"};

    private ScoreboardHud() {
    }

    public static boolean isActive() {
        // renderSidebar does not check this itself, so callers decide between this sidebar and the
        // vanilla one with it.
        return License.isUsable() && ClientSettings.sbDonut;
    }

    public static boolean renderSidebar(GuiGraphicsExtractor gfx, Objective objective) {
        try {
            Minecraft mc = Minecraft.getInstance();
            Font font = mc.font;
            Scoreboard scoreboard = objective.getScoreboard();

            // Copied into an ArrayList so the list can be filtered, sorted and cut here.
            List<PlayerScoreEntry> entries = new ArrayList<>(scoreboard.listPlayerScores(objective));
            entries.removeIf(PlayerScoreEntry::isHidden);
            // Highest score first, the same order the vanilla sidebar uses.
            entries.sort(Comparator.comparingInt(PlayerScoreEntry::value).reversed());
            // The cap of 15 applies before server-info and blank lines are dropped, so fewer than
            // 15 stat lines can remain.
            if (entries.size() > 15) {
                entries = entries.subList(0, 15);
            }

            List<Component> body = new ArrayList<>();
            // Blank, stats, blank, then the ping line.
            body.add(Component.literal(" "));
            for (PlayerScoreEntry entry : entries) {
                PlayerTeam team = scoreboard.getPlayersTeam(entry.owner());
                // Team formatting puts the prefix and suffix styles into the component, and those
                // run colors are what addStatLabel matches.
                Component name = team != null
                        ? PlayerTeam.formatNameForTeam(team, entry.ownerName())
                        : entry.ownerName();
                String text = name.getString();
                // Lowercased because isServerInfoLine only matches lowercase substrings.
                if (isServerInfoLine(text.toLowerCase()) || text.trim().isEmpty()) {
                    continue; // drop the region/ping lines and blank placeholder lines
                }
                body.add(addStatLabel(name));
            }
            body.add(Component.literal(" "));
            body.add(buildPingLine());

            int lineH = font.lineHeight;
            // Seeded with the title width so the panel is never narrower than the title.
            int contentW = titleWidth(font);
            for (Component line : body) {
                contentW = Math.max(contentW, font.width(line));
            }
            int pad = 4;
            int w = contentW + pad * 2;
            int right = gfx.guiWidth();
            int left = right - w;
            // One extra line for the title.
            int totalH = (body.size() + 1) * lineH + 4;
            // The right edge sits on guiWidth, and the panel is centered vertically.
            int top = (gfx.guiHeight() - totalH) / 2;

            // Two panels: darker title bar, slightly more transparent body.
            gfx.fill(left, top, right, top + lineH + 2, 0x70000000);
            // The body panel starts where the title band (lineH + 2 tall) ends, so the two fills
            // never overlap.
            gfx.fill(left, top + lineH + 2, right, top + totalH, 0x50000000);
            // Gradient title, centered in the top panel.
            drawTitle(gfx, font, (left + right) / 2, top + 2);

            // The first body line starts 2 px below the title band.
            int y = top + lineH + 4;
            for (Component line : body) {
                // White applies only to runs with no color of their own; colored runs keep their
                // style colors.
                gfx.text(font, line.getVisualOrderText(), left + pad, y, 0xFFFFFFFF, false);
                y += lineH;
            }
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Inserts a white stat label after the run whose color matches a known stat,
     * and recolors everything after it with that stat's color.
     */
    private static Component addStatLabel(Component line) {
        List<String> texts = new ArrayList<>();
        List<Style> styles = new ArrayList<>();
        // Flattens the component into parallel lists of text runs and their resolved styles;
        // returning Optional.empty keeps the visit going to the end.
        line.visit((style, text) -> {
            texts.add(text);
            styles.add(style);
            return Optional.empty();
        }, Style.EMPTY);
        // The non-blank colored run closest to a known stat color is the item
        // icon — the label goes right after it, before the value.
        int iconRun = -1;
        int statColor = 0xFFFFFF;
        String label = null;
        // Only squared distances below 9000 count, which is about 94 per channel on a single
        // channel. For example, a run 15 below a stat color in one channel scores 225 and matches,
        // while 0x808080 against 0x00FF00 scores 48897 and does not. The closest pair over all
        // runs and all stats wins, and on a tie the earlier pair stays.
        long bestD = 9000;
        for (int i = 0; i < styles.size(); i++) {
            // Blank and uncolored runs can't be the icon.
            if (texts.get(i).trim().isEmpty() || styles.get(i).getColor() == null) {
                continue;
            }
            // Drops any alpha bits so only RGB is compared.
            int color = styles.get(i).getColor().getValue() & 0xFFFFFF;
            for (int k = 0; k < STAT_COLORS.length; k++) {
                long d = colorDistance(color, STAT_COLORS[k]);
                if (d < bestD) {
                    bestD = d;
                    iconRun = i;
                    statColor = STAT_COLORS[k];
                    label = STAT_LABELS[k].isEmpty()
                            ? (line.getString().contains("(") ? "Team" : "Keyall")
                            : STAT_LABELS[k];
                }
            }
        }
        // No run came close to any stat color, so the line is returned unchanged.
        if (label == null) {
            return line;
        }
        // Don't add the label if the line already contains it.
        boolean hasLabel = line.getString().toLowerCase().contains(label.toLowerCase());
        MutableComponent out = Component.empty();
        for (int i = 0; i < texts.size(); i++) {
            // Runs after the icon take only the stat color, which discards their bold and other
            // style bits.
            if (i > iconRun) {
                // Everything after the icon is the value — drawn in the stat's color.
                out.append(Component.literal(texts.get(i)).withStyle(Style.EMPTY.withColor(statColor)));
            } else {
                out.append(Component.literal(texts.get(i)).setStyle(styles.get(i)));
            }
            if (i == iconRun && !hasLabel) {
                // Avoids a double space when the icon run already ends with one.
                String sep = texts.get(i).endsWith(" ") ? "" : " ";
                out.append(Component.literal(sep + label + " ").withStyle(Style.EMPTY.withColor(0xFFFFFF)));
            }
        }
        return out;
    }

    private static boolean isServerInfoLine(String low) {
        // Matches a digit followed by optional spaces and "ms" anywhere, such as "ping 42 ms". Any
        // stat line containing one of the region words below is dropped too.
        if (low.matches(".*\\d\\s*ms.*")) {
            return true; // ping line
        }
        return low.contains("na east") || low.contains("na west") || low.contains("eu ")
                || low.contains("asia") || low.contains("ocean");
    }

    private static Component buildPingLine() {
        int ping = getPing();
        Style gray = Style.EMPTY.withColor(0x9AA0AE);
        Style blue = Style.EMPTY.withColor(0x00A6FF);
        // Produces text such as "Ping (42ms)", with the number shown in the accent color.
        return Component.literal("Ping ").withStyle(gray)
                .append(Component.literal("(").withStyle(gray))
                .append(Component.literal(ping + "ms").withStyle(blue))
                .append(Component.literal(")").withStyle(gray));
    }

    private static int getPing() {
        try {
            Minecraft mc = Minecraft.getInstance();
            // If the connection or player is null, the exception is caught below and the ping
            // becomes 0.
            PlayerInfo info = mc.getConnection().getPlayerInfo(mc.player.getUUID());
            // Servers often publish the ping in the tab list instead of the
            // vanilla ping field — check the own entry's display name first,
            // then the tab header/footer.
            if (info != null && info.getTabListDisplayName() != null) {
                Integer p = parsePing(info.getTabListDisplayName().getString());
                if (p != null) {
                    return p;
                }
            }
            // Goes through the mixin accessor to read the tab list's header and footer components;
            // the footer is tried before the header.
            TabOverlayAccessor tab = (TabOverlayAccessor) mc.gui.hud.getTabList();
            Integer p = parsePing(tab.tornevan$footer() == null ? null : tab.tornevan$footer().getString());
            if (p != null) {
                return p;
            }
            p = parsePing(tab.tornevan$header() == null ? null : tab.tornevan$header().getString());
            if (p != null) {
                return p;
            }
            // The vanilla latency is used only when it is above 1; otherwise the result is 0.
            return info != null && info.getLatency() > 1 ? info.getLatency() : 0;
        } catch (Throwable e) {
            return 0;
        }
    }

    private static Integer parsePing(String text) {
        if (text == null) {
            return null;
        }
        // Takes the first "digits ms" match, for example 42 from "Ping: 42 ms".
        Matcher m = Pattern.compile("(\\d+)\\s*ms").matcher(text);
        if (m.find()) {
            try {
                return Integer.parseInt(m.group(1));
            } catch (NumberFormatException e) {
                // Digit runs too large for an int, such as "99999999999ms", give null instead of a
                // value.
                return null;
            }
        }
        return null;
    }

    private static long colorDistance(int rgbA, int rgbB) {
        long dr = ((rgbA >> 16) & 0xFF) - ((rgbB >> 16) & 0xFF);
        long dg = ((rgbA >> 8) & 0xFF) - ((rgbB >> 8) & 0xFF);
        long db = (rgbA & 0xFF) - (rgbB & 0xFF);
        // Squared Euclidean RGB distance, at most 3 * 255² = 195075; a one-step change in one
        // channel gives 1.
        return dr * dr + dg * dg + db * db;
    }

    private static int titleWidth(Font font) {
        String title = "Donut SMP";
        int w = 0;
        // Sums the same bold per-character widths that drawTitle advances by, so centering lines
        // up with the drawn title.
        for (int i = 0; i < title.length(); i++) {
            w += font.width(boldChar(title.charAt(i), 0xFFFFFF));
        }
        return w;
    }

    private static void drawTitle(GuiGraphicsExtractor gfx, Font font, int cx, int y) {
        String title = "Donut SMP";
        int x = cx - titleWidth(font) / 2;
        int length = title.length();
        for (int i = 0; i < length; i++) {
            // For the 9-character title, t goes 0, 0.125 … 1, so the first and last characters get
            // exactly the two endpoint colors. The length guard avoids dividing by zero.
            float t = length <= 1 ? 0f : (float) i / (length - 1);
            // Forces full alpha for the text draw call.
            int col = 0xFF000000 | lerpColor(GRAD_START_COLOR, GRAD_END_COLOR, t);
            FormattedCharSequence seq = boldChar(title.charAt(i), col);
            gfx.text(font, seq, x, y, col, false);
            x += font.width(seq);
        }
    }

    private static FormattedCharSequence boldChar(char ch, int color) {
        return Component.literal(String.valueOf(ch))
                .withStyle(Style.EMPTY.withBold(true).withColor(color & 0xFFFFFF))
                .getVisualOrderText();
    }

    private static int lerpColor(int from, int to, float t) {
        int ar = (from >> 16) & 0xFF, ag = (from >> 8) & 0xFF, ab = from & 0xFF;
        int br = (to >> 16) & 0xFF, bg = (to >> 8) & 0xFF, bb = to & 0xFF;
        // Each channel is rounded separately; for example, a channel going from 0 to 16 at t = 0.5
        // gives 8.
        return (Math.round(ar + (br - ar) * t) << 16)
                | (Math.round(ag + (bg - ag) * t) << 8)
                | Math.round(ab + (bb - ab) * t);
    }
}
