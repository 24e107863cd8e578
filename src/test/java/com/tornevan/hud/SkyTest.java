package com.tornevan.hud;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.tornevan.Game;

class SkyTest {
    @TempDir Path dir;

    @Test
    void theCustomSkyReplacesTheVanillaSkyWithThePresetsColoursOnlyWhileOnAndLicensed() throws Exception {
        Game.start(dir, "skyEnabled=true\nskyPreset=1\n");
        // Without a usable licence the sky stays vanilla's, all four overworld parts in the game's order.
        String out = Game.run("join", "sky");
        assertTrue(out.matches("(?s).*Sky disc.*Sunrise sunset.*Sun, moon and stars.*Dark disc.*"), out);
        assertFalse(out.contains("Lethal Client sky"), out);

        Game.licensed();
        out = Game.run("sky");
        assertTrue(out.contains("render passes: 1 "), out);
        assertTrue(out.contains("pass \"Lethal Client sky\""), out);
        assertTrue(out.contains("pipeline tornevan:pipeline/sky [assets/tornevan/shaders/core/lethal_sky.vsh found, "
                + "assets/tornevan/shaders/core/lethal_sky.fsh found] POSITION QUADS layouts [GLOBALS, MATRICES_PROJECTION]"), out);
        // Aurora Storm: four colours, the alphas 1.6/0.8/0 and the shooting-star strength 1.2.
        assertTrue(out.contains("TextureMat=[#01050C/1.60, #0A2A2E/0.80, #4BFF7A/0.00, #2FD3FF/1.20]"), out);
        assertTrue(out.contains("drew 24 vertices, 36 indices"), out);

        // Turned off in the menu's sky page, vanilla's sky comes back.
        Game.run("key press key.tornevan.open");
        Game.click("SKY");
        Game.click("Custom sky: ON");
        out = Game.run("sky");
        assertTrue(out.contains("Sky disc") && !out.contains("Lethal Client sky"), out);
    }
}
