/*
 * Checks that ClientSettings reads tornevan.properties when the client starts, replaces values it
 * cannot parse, and writes its fields back on save so that the next start reads them again.
 */
package com.tornevan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SettingsTest {
    @TempDir Path dir;

    @Test
    void settingsAreReadAtStartAndSavedBackWithAnUnparsableValueReset() throws Exception {
        Path file = dir.resolve("config/tornevan.properties");
        Files.createDirectories(file.getParent());
        // The preset and volume values are not numbers, and the assertions expect them to come
        // back as 2 and 0.4f. uiFont and crosshairStyle keep the values written here.
        Files.writeString(file, "uiFont=inter\npreset=notanumber\nvolume=loud\ncrosshairStyle=2\n");
        Game.start(dir);
        assertEquals("inter", Game.get("com.tornevan.hud.ClientSettings", "font"));
        assertEquals(2, Game.get("com.tornevan.hud.ClientSettings", "preset"));
        assertEquals(0.4f, Game.get("com.tornevan.hud.ClientSettings", "volume"));
        assertEquals(2, Game.get("com.tornevan.hud.ClientSettings", "crosshairStyle"));

        // Only the field changes here, so mono can reach the file only through save. The replaced
        // preset and volume are saved as 2 and 0.4, not as their original text.
        Game.set("com.tornevan.hud.ClientSettings", "font", "mono");
        Game.call("com.tornevan.hud.ClientSettings", "save");
        String saved = Files.readString(file);
        assertTrue(saved.contains("uiFont=mono") && saved.contains("preset=2") && saved.contains("volume=0.4"), saved);

        // A second start in the same folder rereads the saved file, which completes the round
        // trip.
        Game.start(dir);
        assertEquals("mono", Game.get("com.tornevan.hud.ClientSettings", "font"));
    }
}
