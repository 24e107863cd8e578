/*
 * Walks the licence gate through its states: the first-run loader, intro and key form; the quit
 * link; the open key in a world; the update screen; maintenance; and a lost licence. Helpers set
 * the introSeen flag before start, poll the licence status without ticking, and force the License
 * and Updater enum statics by reflection. Each test then runs text commands and checks which
 * screen is open and what its frame shows.
 */
package com.tornevan.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.tornevan.Game;

import standin.launch.Launcher;

/** The licence gate at start and the screens the licence states hand over to (issue 4). */
class LicenseGateTest {
    private static final String LICENSE = "com.tornevan.hud.License";

    @TempDir Path dir;

    /** Starts with the intro already seen (the client writes this flag itself after the first intro). */
    private void startIntroSeen() throws Exception {
        // The flag file has to exist before Game.start, because the gate reads it at start; with
        // it present, the intro is skipped.
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/tornevan-license.properties"), "introSeen=true\n");
        Game.start(dir);
    }

    /** Waits (without ticking the game) until the gate's keyless check has its answer. */
    private static void awaitCheck() throws Exception {
        // Polls for up to 10 s while the status is still CHECKING, so a state forced afterwards is
        // not overwritten by the check.
        for (int i = 0; i < 200 && Game.call(LICENSE, "getStatus").toString().equals("CHECKING"); i++) Thread.sleep(50);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void setStatus(String name) throws Exception {
        // A raw Class lets Enum.valueOf take an enum loaded by the game's class loader.
        Game.set(LICENSE, "status", Enum.valueOf((Class) Launcher.gameClass(LICENSE + "$LicenseStatus"), name));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void setUpdateState(String name) throws Exception {
        Game.set("com.tornevan.hud.Updater", "state", Enum.valueOf((Class) Launcher.gameClass("com.tornevan.hud.Updater$UpdateState"), name));
    }

    @Test
    void theGateChecksOnOpenThenTakesAKeyAndShowsTheRefusal() throws Exception {
        Game.start(dir);
        String out = Game.run("screen", "frame");
        assertTrue(out.contains("screen: LicenseScreen"), out);
        // At launch, the gate greets the player by name.
        assertTrue(out.contains("text: Hello | Steve"), out);

        // First run: the loader, the intro, then the key form (the keyless check was refused).
        out = Game.run("wait 6000", "frame");
        assertTrue(out.contains("Enter your license key | ") && out.contains("Quit Game"), out);
        assertEquals(true, Game.get(LICENSE, "introSeen"));

        // Pressing Enter with an empty field only shows the prompt to enter a key.
        out = Game.run("keycode enter", "tick", "frame");
        assertTrue(out.contains("| Enter your license key. |"), out);

        // The nine characters of "abcd-1234" are drawn as nine dots, and nothing has been
        // submitted yet.
        out = Game.run("type abcd-1234", "frame");
        assertTrue(out.contains("| ••••••••• |") && !out.contains("bad answer"), out);
        // A click at this point reveals the typed key in plain text.
        out = Game.run("click 292 140", "frame");
        assertTrue(out.contains("| abcd-1234 |"), out);

        // Submitting waits 1.5 s for the reply; a bad answer leaves the licence not usable.
        out = Game.run("keycode enter", "wait 1500", "frame");
        assertTrue(out.contains("The license server gave a bad answer. Try again later."), out);
        assertFalse((boolean) Game.call(LICENSE, "isUsable"));

        // Over the title screen Esc does nothing, and the link quits the game.
        assertTrue(Game.run("keycode escape", "screen").contains("screen: LicenseScreen"));
        // Clicking at this spot quits the game, which the check that isRunning is false confirms.
        Game.run("click 240 194");
        Object mc = Game.call("net.minecraft.client.Minecraft", "getInstance");
        assertEquals(false, mc.getClass().getMethod("isRunning").invoke(mc));
    }

    @Test
    void inAWorldTheOpenKeyGivesTheGateAndItGoesBackToTheGame() throws Exception {
        startIntroSeen();
        Game.run("join", "key press key.tornevan.open");
        // 2000 ms gives the gate time to reach its in-world form with "Back to game".
        String out = Game.run("wait 2000", "frame");
        assertTrue(out.contains("Back to game"), out);
        assertTrue(Game.run("keycode escape", "screen").contains("screen: none"));
    }

    @Test
    void anOutdatedLicenceHandsOverToTheUpdateScreenUntilItIsCurrent() throws Exception {
        startIntroSeen();
        // Waits for the keyless check to finish before forcing OUTDATED.
        awaitCheck();
        setStatus("OUTDATED"); // begins behind the check: only a signed reply says "outdated"
        String out = Game.run("wait 2000", "screen", "frame");
        assertTrue(out.contains("screen: LethalUpdateScreen"), out);
        assertTrue(out.contains("Lethal Client | Updating") && out.contains("Be back soon."), out);

        setUpdateState("READY"); // a download only a signed reply starts
        // One tick is enough for the READY state to change the page while it stays on the update
        // screen.
        out = Game.run("tick", "screen", "frame");
        assertTrue(out.contains("screen: LethalUpdateScreen") && out.contains("Update ready | Restart Minecraft to finish."), out);

        setUpdateState("NONE");
        // Only when the update state is NONE and the licence is usable does the next tick move on
        // to the main menu.
        Game.licensed();
        assertTrue(Game.run("tick", "screen").contains("screen: MainMenuScreen"));
    }

    @Test
    void maintenanceHoldsTheOpenKeyOnItsPageUntilTheServiceIsBack() throws Exception {
        startIntroSeen();
        Game.licensed();
        // Maintenance is set after licensing, so it alone is what holds the open key.
        Game.set(LICENSE, "maintenance", true);
        String out = Game.run("join", "key press key.tornevan.open", "frame");
        assertTrue(out.contains("screen: MaintenanceScreen") && out.contains("Under maintenance"), out);

        Game.set(LICENSE, "maintenance", false);
        // The tick after maintenance clears shows the back-online text, and the menu opens within
        // 1.5 s.
        out = Game.run("tick", "frame");
        assertTrue(out.contains("Back online, opening..."), out);
        assertTrue(Game.run("wait 1500", "screen").contains("screen: MainMenuScreen"));
    }

    @Test
    void aLostLicenceOpensTheGateAgainOnce() throws Exception {
        startIntroSeen();
        Game.licensed();
        Game.run("join");
        // A lost licence reopens the gate on the next tick and clears the flag, so the following
        // join and tick show no screen.
        Game.set(LICENSE, "licenseLost", true);
        assertTrue(Game.run("tick", "screen").contains("screen: LicenseScreen"));
        assertEquals(false, Game.get(LICENSE, "licenseLost"));
        assertTrue(Game.run("join", "tick", "screen").contains("screen: none"));
    }
}
