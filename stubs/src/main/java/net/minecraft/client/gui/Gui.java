/* Stand-in for Minecraft's Gui: the open screen, the HUD (with vanilla's scoreboard sidebar) and the toasts. */
package net.minecraft.client.gui;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.screens.Screen;

public class Gui {
    public final Hud hud = new Hud();
    private final Minecraft minecraft;
    private final ToastManager toastManager = new ToastManager();
    private Screen screen;

    public Gui(Minecraft minecraft) { this.minecraft = minecraft; }

    public Screen screen() { return screen; }
    public ToastManager toastManager() { return toastManager; }

    /** Vanilla's sidebar layer: the objective shown in the sidebar slot, unless the HUD is hidden. */
    public void renderScoreboardSidebar(GuiGraphicsExtractor g) {
        if (hud.isHidden() || minecraft.level == null) return;
        // Only the plain sidebar slot is read; vanilla first tries the team-colored slot of the
        // player's team.
        net.minecraft.world.scores.Objective objective =
                minecraft.level.getScoreboard().getDisplayObjective(net.minecraft.world.scores.DisplaySlot.SIDEBAR);
        if (objective != null) displayScoreboardSidebar(g, objective);
    }

    private record DisplayEntry(net.minecraft.network.chat.Component name, net.minecraft.network.chat.Component score, int scoreWidth) {}

    /** Vanilla's sidebar: a title band and a body at the right edge, up to 15 lines, highest score first. */
    private void displayScoreboardSidebar(GuiGraphicsExtractor g, net.minecraft.world.scores.Objective objective) {
        Font font = minecraft.font;
        net.minecraft.world.scores.Scoreboard scoreboard = objective.getScoreboard();
        DisplayEntry[] entries = scoreboard.listPlayerScores(objective).stream()
                .filter(e -> !e.isHidden())
                .sorted(java.util.Comparator.comparingInt(net.minecraft.world.scores.PlayerScoreEntry::value).reversed()
                        .thenComparing(net.minecraft.world.scores.PlayerScoreEntry::owner, String.CASE_INSENSITIVE_ORDER))
                .limit(15L)
                .map(e -> {
                    net.minecraft.network.chat.Component name = net.minecraft.world.scores.PlayerTeam.formatNameForTeam(
                            scoreboard.getPlayersTeam(e.owner()), e.ownerName());
                    net.minecraft.network.chat.Component score = e.formatValue();
                    return new DisplayEntry(name, score, font.width(score));
                })
                .toArray(DisplayEntry[]::new);
        net.minecraft.network.chat.Component title = objective.getDisplayName();
        int titleWidth = font.width(title);
        int maxWidth = titleWidth;
        int colonWidth = font.width(": ");
        for (DisplayEntry e : entries) {
            maxWidth = Math.max(maxWidth, font.width(e.name()) + (e.scoreWidth() > 0 ? colonWidth + e.scoreWidth() : 0));
        }
        int lines = entries.length;
        int bottom = g.guiHeight() / 2 + lines * 9 / 3;
        int left = g.guiWidth() - maxWidth - 3;
        int right = g.guiWidth() - 3 + 2;
        // Fixed colors here; vanilla takes them from the text background opacity option.
        int background = 0x4C000000; // the options' text background at 30% and 40%
        int titleBackground = 0x66000000;
        int top = bottom - lines * 9;
        g.fill(left - 2, top - 9 - 1, right, top - 1, titleBackground);
        g.fill(left - 2, top - 1, right, bottom, background);
        g.text(font, title, left + maxWidth / 2 - titleWidth / 2, top - 9, -1, false);
        for (int i = 0; i < lines; i++) {
            DisplayEntry e = entries[i];
            int y = bottom - (lines - i) * 9;
            g.text(font, e.name(), left, y, -1, false);
            g.text(font, e.score(), right - e.scoreWidth(), y, -1, false);
        }
    }

    /**
     * Kept on Gui here, where vanilla keeps the screen and setScreen on Minecraft; setting null
     * never opens a title screen, as vanilla does without a world.
     */
    public void setScreen(Screen next) {
        if (screen != null) screen.removed();
        screen = next;
        if (next != null) {
            int w = minecraft.getWindow().getGuiScaledWidth(), h = minecraft.getWindow().getGuiScaledHeight();
            next.init(w, h);
            next.added();
            for (ScreenEvents.AfterInit e : ScreenEvents.AFTER_INIT.handlers()) e.afterInit(minecraft, next, w, h);
        }
    }
}
