package com.tornevan.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.tornevan.Game;

/** The title scene and its bottom bar, themed backdrops and buttons, the HUD editor and toasts (issue 4). */
class ThemeEditorTest {
    private static final String SETTINGS = "com.tornevan.hud.ClientSettings";
    private static final String BUTTON = "minecraft:textures/gui/sprites/widget/button.png";
    private static final String CHERRY = "tornevan:textures/title/cherry.png";

    @TempDir Path dir;

    @Test
    void theGearTurnsTheTitleSceneOnAndItThemesTheMenusOutsideAWorld() throws Exception {
        Game.start(dir);
        String out = Game.run("join", "leave", "frame", "resolved");
        assertTrue(out.contains(BUTTON) && !out.contains(CHERRY), out);

        // The gear in the bottom-right corner opens the flyout; its toggle turns the scene on and saves it.
        Game.run("click 463 253", "click 451 179");
        assertTrue(Files.readString(dir.resolve("config/tornevan.properties")).contains("titleScene=true"));
        out = Game.run("frame", "resolved");
        assertTrue(out.contains(CHERRY) && !out.contains(BUTTON), out);
        assertTrue(out.contains("| Steve |") && out.contains("Cherry Grove"), out);
        Game.run("click 454 217");
        assertEquals(1, Game.get(SETTINGS, "titlePlace"));

        // The menu's Scene row cycles the same setting; its backdrop is the scene.
        Game.licensed();
        Game.run("key press key.tornevan.open");
        Game.click("THEME");
        assertTrue(Game.click("Scene: Dark Forest").contains("MainMenuScreen"));
        assertEquals(0, Game.get(SETTINGS, "titlePlace"));
        out = Game.run("frame", "resolved");
        assertTrue(out.contains(CHERRY) && !out.contains(BUTTON), out);

        // In a world the game's own look comes back.
        out = Game.run("join", "key press key.tornevan.open", "frame", "resolved");
        assertTrue(out.contains(BUTTON) && !out.contains(CHERRY), out);
    }

    @Test
    void aHudIsDraggedAndResizedInTheEditorAndSaved() throws Exception {
        Game.start(dir);
        Game.licensed();
        Game.run("join", "key press key.tornevan.open");
        Game.click("HUD");
        assertTrue(Game.click("Move profit HUD").contains("screen: HudEditScreen"));
        // The profit panel is 135x45 at (3,72); dragged by (80,95) to (300,200) its left edge is at 223 of 345.
        assertTrue(Game.run("frame").contains("Drag the profit display to move it"));
        Game.run("drag 80 95 300 200", "click 175 247"); // then "+"
        assertTrue(Game.run("click 350 247").contains("screen: MainMenuScreen"));

        String saved = Files.readString(dir.resolve("config/tornevan.properties"));
        assertTrue(saved.contains("profitScale=1.1"), saved);
        float x = (float) Game.get(SETTINGS, "profitX");
        assertTrue(Math.abs(x - 223.45f / 345) < 0.01f, "profitX " + x);
        Game.start(dir);
        assertEquals(x, Game.get(SETTINGS, "profitX"));
    }

    @Test
    void aNotificationToastIsDrawnAndHidesAfterItsTime() throws Exception {
        Game.start(dir);
        Game.call("com.tornevan.hud.NotificationToast", "show", "tornevan", "Notifications show up here.");
        String out = Game.run("frame", "resolved");
        assertTrue(out.contains("tornevan | Notifications show up here."), out);
        assertTrue(out.contains("tornevan:textures/font/badge_member.png") && !out.contains("badge_member.png (missing)"), out);
        assertFalse(Game.run("wait 5200", "frame").contains("Notifications show up here."));
    }
}
