/*
 * Tests the spin-wheel chat game in two ways: end to end, by driving a started game with text
 * commands and reading its rendered frames, and directly, by calling SpinGame's static methods.
 * The end-to-end tests start the game in a temp folder with settings text, open the menu, start
 * collecting, and then feed chat lines and relayed stream messages. They then poll SpinGame
 * through reflection until entries arrive or a result is ready. The direct tests set
 * ClientSettings static fields and call SpinGame.reset first, because SpinGame keeps its entries,
 * collecting flag and spin state in statics that every test shares.
 */
package com.tornevan.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.tornevan.Game;

import standin.launch.Launcher;

class ChatGamesTest {
    @TempDir Path dir;

    /**
     * Calls a SpinGame method with no arguments inside the running game through Game.call, by
     * class name, and returns the result as Object; callers cast it to int, boolean or List.
     */
    private static Object game(String method) throws Exception {
        return Game.call("com.tornevan.hud.SpinGame", method);
    }

    @Test
    void entrantsFromGameChatAndStreamChatAreDrawnAndTheGameEndsOnTheWinner() throws Exception {
        // Launcher.servers() stays null until the first Game.start in this JVM, and the relay URL
        // on the next line is read from it, so one extra start may be needed.
        if (Launcher.servers() == null) Game.start(dir); // the first start in this JVM starts the stand-ins
        // wheelAmount=5k means only a payment of exactly $5,000 enters, and wheelKeyword is the
        // word a relayed stream message must carry.
        Game.start(dir, "streamEnabled=true\nstreamServer="
                + Launcher.servers().relay().url() + "\nstreamTwitch=ninja\nwheelMode=1\nwheelKeyword=!join\n"
                + "wheelAmount=5k\nchatGameType=1\n");
        Game.licensed();
        Game.run("join", "key press key.tornevan.open");
        Game.click("WHEEL");
        assertTrue(Game.click("Start collecting").contains("handled"));
        // Esc closes the menu so the later frames show the HUD wheel and not the menu.
        Game.run("keycode escape");

        // Alex pays exactly 5,000 and enters; Bob pays 4,999, one short, and stays out, which the
        // names check below confirms.
        Game.run("chat Alex paid you $5,000", "chat Bob paid you $4,999");
        // One 15-second deadline bounds both waits below; the result wait gets 10 more seconds on
        // top of it.
        long end = System.currentTimeMillis() + 15_000;
        // Ticks the game between polls so the relay can progress, until ChatRelay reports state 2;
        // the relayed message is sent only after that.
        while ((int) Game.call("com.tornevan.hud.ChatRelay", "getState") != 2 && System.currentTimeMillis() < end) {
            Game.run("tick");
            Thread.sleep(50);
        }
        Game.run("relay chat twitch viewer1 !join");
        while ((int) game("getEntryCount") < 2 && System.currentTimeMillis() < end) Thread.sleep(50);
        String out = Game.run("frame");
        assertTrue(out.contains("2 entries") && out.contains("pay $5k to enter"), out);
        // Entrants keep their arrival order: the game-chat payer first, then the stream viewer.
        assertEquals("[Alex, viewer1]", names());

        Game.run("key press key.tornevan.open");
        Game.click("Spin");
        Game.run("keycode escape");
        assertTrue(Game.run("frame").contains("Spinning"));
        // Ticks until SpinGame reports a result, allowing up to 10 s past the entry deadline for
        // the spin to finish.
        while (!(boolean) game("isResultReady") && System.currentTimeMillis() < end + 10_000) {
            Game.run("tick");
            Thread.sleep(50);
        }
        out = Game.run("frame");
        // The winner's name, read back from SpinGame, must sit between the banner and the
        // congratulation text.
        assertTrue(out.contains("WINNER") && out.contains("| " + game("getWinnerName") + " | CONGRATULATIONS"), out);
    }

    @Test
    void aWheelRedrawnForANewEntrantHoldsOneTexture() throws Exception {
        // wheelAmount=1 lets each "$1" payment enter.
        Game.start(dir, "wheelAmount=1\nchatGameType=0\n");
        Game.licensed();
        Game.run("join", "key press key.tornevan.open");
        Game.click("WHEEL");
        Game.click("Start collecting");
        // A frame is drawn between the second and third payments, so the wheel texture is built
        // for two entrants and then rebuilt for three.
        Game.run("keycode escape", "chat Alex paid you $1", "chat Bob paid you $1", "frame", "chat Cat paid you $1");
        assertTrue(Game.run("frame").contains("3 entries"));
        Object mc = Game.call("net.minecraft.client.Minecraft", "getInstance");
        Object textureManager = mc.getClass().getMethod("getTextureManager").invoke(mc);
        Map<?, ?> textures = (Map<?, ?>) textureManager.getClass().getField("textures").get(textureManager);
        // Only one texture id under tornevan:wheel/ may remain, so a rebuilt wheel cannot leave
        // its earlier texture registered beside the new one.
        assertEquals(1, textures.keySet().stream().filter(id -> id.toString().startsWith("tornevan:wheel/")).count());
    }

    /**
     * Builds "[a, b]" from each entry's public name field, which it reads by reflection.
     */
    private static String names() throws Exception {
        StringBuilder sb = new StringBuilder();
        for (Object e : (java.util.List<?>) game("getEntries")) {
            sb.append(sb.length() == 0 ? "" : ", ").append(e.getClass().getField("name").get(e));
        }
        return "[" + sb + "]";
    }

    // The entrant rules, on SpinGame itself.

    @Test
    void onlyAnExactBidEntersOnceWhileCollecting() {
        // "1.5k" has to match both "$1,500" and "$1.5k".
        ClientSettings.wheelAmount = "1.5k";
        SpinGame.reset();
        SpinGame.setCollecting(false);
        // While collecting is off, even an exact bid is ignored.
        SpinGame.handleChatLine("Alex paid you $1,500");
        assertEquals(0, SpinGame.getEntryCount());

        SpinGame.setCollecting(true);
        SpinGame.handleChatLine("Alex paid you $1,500");
        // "ALEX" repeats Alex in other letter case and is refused; Bob (1,501) and Cara (1,499)
        // miss the amount by one, so only Alex is left.
        SpinGame.handleChatLine("ALEX paid you $1.5k");
        SpinGame.handleChatLine("Bob paid you $1,501");
        SpinGame.handleChatLine("Cara paid you $1,499");
        assertEquals(1, SpinGame.getEntryCount());
        assertEquals("Alex", SpinGame.getEntries().get(0).name);
        // Entrants from game chat are tagged with the platform "game".
        assertEquals("game", SpinGame.getEntries().get(0).platform);

        // A round needs two entrants.
        SpinGame.startSpin();
        // With a single entrant, startSpin leaves the wheel not spinning.
        assertFalse(SpinGame.isSpinning());
    }

    @Test
    void aWheelSpinStartsFromTheAngleTheIdleWheelDriftedTo() throws Exception {
        ClientSettings.wheelAmount = "1";
        ClientSettings.chatGameType = SpinGame.TYPE_WHEEL;
        SpinGame.reset();
        SpinGame.setCollecting(true);
        SpinGame.handleChatLine("Alex paid you $1");
        SpinGame.handleChatLine("Bob paid you $1");
        // The wheel keeps drifting while idle, so after 500 ms its angle is no longer 0.
        Thread.sleep(500);
        double drifted = SpinGame.getAngle();
        SpinGame.startSpin();
        // spinStartAngle is private and static, so it is read by reflection with the field
        // argument null.
        var start = SpinGame.class.getDeclaredField("spinStartAngle");
        start.setAccessible(true);
        // About 0.11 rad of drift; the spin takes over from there, not from the resting angle 0.
        double from = start.getDouble(null);
        // The 0.05 rad margin covers the small drift between reading the angle and starting the
        // spin.
        assertTrue(from >= drifted && from - drifted < 0.05, drifted + " -> " + from);
        // Resets the spin so it does not carry over into other tests through the shared statics.
        SpinGame.reset();
    }

    @Test
    void streamChatEntersWithTheKeywordOnlyInActiveMode() {
        ClientSettings.wheelKeyword = "!join";
        SpinGame.reset();
        SpinGame.setCollecting(true);
        // In MODE_NONE, stream messages never enter, not even with the keyword.
        ClientSettings.wheelMode = SpinGame.MODE_NONE;
        SpinGame.onMessage("twitch", "viewer1", "!join");
        assertEquals(0, SpinGame.getEntryCount());

        ClientSettings.wheelMode = SpinGame.MODE_ACTIVE;
        SpinGame.onMessage("twitch", "viewer1", "hello");
        // " !JOIN " still enters viewer1, so the keyword is matched after trimming and without
        // regard to case; the next message, "Viewer1" from another platform, is refused as a
        // repeat of that name.
        SpinGame.onMessage("twitch", "viewer1", " !JOIN ");
        SpinGame.onMessage("youtube", "Viewer1", "!join");
        SpinGame.onMessage("tiktok", "viewer2", "!join");
        assertEquals(2, SpinGame.getEntryCount());
        assertEquals("twitch", SpinGame.getEntries().get(0).platform);
        assertEquals("tiktok", SpinGame.getEntries().get(1).platform);

        // Once the spin runs, nobody else gets in.
        SpinGame.startSpin();
        SpinGame.onMessage("twitch", "late", "!join");
        assertEquals(2, SpinGame.getEntryCount());
        SpinGame.reset();
        // Puts the mode back to MODE_NONE, since ClientSettings is static and the next test would
        // otherwise inherit it.
        ClientSettings.wheelMode = SpinGame.MODE_NONE;
    }
}
