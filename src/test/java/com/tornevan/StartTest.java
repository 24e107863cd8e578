/*
 * Starts the client in a temporary game folder and checks its console output: that the initializer
 * ran, that the named mixins were applied, and which font and inventory texture get resolved with
 * the mod's settings on and off.
 */
package com.tornevan;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {
    @TempDir Path dir;

    @Test
    void startRunsTheInitializerAndTheMixinsChangeWhatIsResolved() throws Exception {
        // The settings under test are uiFont=inter and seeThroughGui=true. The second test starts
        // with no settings file and expects vanilla's ids instead.
        String report = Game.start(dir, "uiFont=inter\nseeThroughGui=true\n");
        assertTrue(report.contains("entrypoint ran: com.tornevan.TorneVanClient"), report);
        assertTrue(report.contains("FontMixin") && report.contains("GuiGraphicsMixin"), report);

        String out = Game.run("join", "inventory", "frame", "resolved");
        assertTrue(out.contains("fonts: [tornevan:inter]"), out);
        // The mod's container texture must be resolved and present, not reported as missing.
        assertTrue(out.contains("tornevan:textures/gui/container/inventory.png") && !out.contains("inventory.png (missing)"), out);

        // Without a world the container texture stays vanilla's.
        out = Game.run("leave", "inventory", "frame", "resolved");
        assertTrue(out.contains("minecraft:textures/gui/container/inventory.png"), out);
    }

    @Test
    void withTheSettingsOffVanillaResolvesItsOwn() throws Exception {
        // With no settings file, the font stays minecraft:default and the container texture stays
        // vanilla's, even inside a world.
        Game.start(dir);
        String out = Game.run("join", "inventory", "frame", "resolved");
        assertTrue(out.contains("fonts: [minecraft:default]"), out);
        assertTrue(out.contains("minecraft:textures/gui/container/inventory.png"), out);
    }
}
