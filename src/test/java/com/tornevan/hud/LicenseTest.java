/*
 * Checks that a key activation reports NOT_SET_UP when no licence server property is set. The test
 * removes the system property, starts the game, activates a key by reflection and waits for the
 * result, then restores the property in finally.
 */
package com.tornevan.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.tornevan.Game;

import standin.launch.Launcher;

class LicenseTest {
    @TempDir Path dir;

    /**
     * Calls the static activateKey by reflection, waits up to 20 s on its future, and formats the
     * result as "STATUS: message" from getStatus and getMessage.
     */
    private static String activate(String key) throws Exception {
        Class<?> license = Launcher.gameClass("com.tornevan.hud.License");
        Object result = ((CompletableFuture<?>) license.getMethod("activateKey", String.class).invoke(null, key))
                .get(20, TimeUnit.SECONDS);
        return result.getClass().getMethod("getStatus").invoke(result) + ": " + result.getClass().getMethod("getMessage").invoke(result);
    }

    @Test
    void theShippedTemplateIsNotSetUp() throws Exception {
        // clearProperty returns the previous value, which the finally block puts back so later
        // tests see the property again.
        String server = System.clearProperty("tornevan.licenseServer");
        try {
            Game.start(dir);
            assertEquals("NOT_SET_UP: The license server has not been set up yet.", activate("KEY"));
        } finally {
            System.setProperty("tornevan.licenseServer", server);
        }
    }
}
