/*
 * Checks the open key's routing and the persistence of menu state. Without a licence the key opens
 * the gate, and with one it opens the main menu. A toggle and the last page are written to
 * config/tornevan.properties and are read back after a fresh start. Forgetting the key from the
 * licence page sends the open key back to the gate.
 */
package com.tornevan.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.tornevan.Game;

class MainMenuTest {
    @TempDir Path dir;

    @Test
    void theOpenKeyShowsTheMenuOnlyWhenLicensedElseTheGateAndAToggleIsSavedAndReadBack() throws Exception {
        Game.start(dir);
        // Without a licence, the open key shows the gate rather than the menu.
        assertTrue(Game.run("join", "key press key.tornevan.open").contains("screen: LicenseScreen"));

        Game.licensed();
        assertTrue(Game.run("join", "key press key.tornevan.open").contains("screen: MainMenuScreen"));
        assertTrue(Game.click("Pay guard: OFF").contains("handled"));
        assertTrue(Game.run("screen").contains("Pay guard: ON"));
        Path file = dir.resolve("config/tornevan.properties");
        // The toggle is written to the properties file as soon as it is clicked, before any
        // restart.
        assertTrue(Files.readString(file).contains("payGuard=true"));

        Game.click("THEME");
        // Opening a page records it in lastPage.
        assertEquals("THEME", Game.get("com.tornevan.hud.ClientSettings", "lastPage"));

        // Restarting in the same folder reloads both values from the properties file.
        Game.start(dir);
        assertEquals(true, Game.get("com.tornevan.hud.ClientSettings", "payGuard"));
        assertEquals("THEME", Game.get("com.tornevan.hud.ClientSettings", "lastPage"));
    }

    @Test
    void theLicencePageForgetsTheKey() throws Exception {
        Game.start(dir);
        Game.licensed();
        Game.run("join", "key press key.tornevan.open");
        Game.click("LICENCE");
        Game.click("Forget the licence key");
        // After the key is forgotten, the licence is no longer usable and the open key leads to
        // the gate again.
        assertEquals(false, Game.call("com.tornevan.hud.License", "isUsable"));
        assertTrue(Game.run("key press key.tornevan.open").contains("screen: LicenseScreen"));
    }
}
