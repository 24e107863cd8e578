/*
 * Tests the HUD features a licence unlocks, and checks that they fall back to vanilla drawing when
 * no usable licence exists. These features are the ping readout, sidebar restyling or replacement,
 * nametag badges and the fake name. Each test starts the game in a temp folder, then either marks
 * it licensed or waits until the keyless check ends at OFFLINE. It switches ClientSettings statics
 * through Game.set, runs text commands, and checks the frame text, the nametag listing or the
 * count of sky pixels in a saved frame.
 */
package com.tornevan.hud;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.tornevan.Game;

import standin.launch.Launcher;

class HudBadgesTest {
    private static final String SETTINGS = "com.tornevan.hud.ClientSettings";
    /**
     * Commands that build a scoreboard: a title and three lines scored 5, 4 and 3, using & colour
     * codes and &# hex colours.
     */
    private static final String[] SIDEBAR = {"sidebar &e&lMY SERVER", "score money 5 &#00FF00$ &f12k", "score kills 4 &#FF0000⚔ &f7",
            "score region 3 &7NA East"};
    @TempDir Path dir;

    /** Lets the keyless licence check at the start finish (the stand-in refuses it: OFFLINE). */
    private static void settled() throws Exception {
        // Polls for up to 200 × 50 ms = 10 s; String.valueOf turns a null status into "null"
        // instead of throwing.
        for (int i = 0; i < 200 && !"OFFLINE".equals(String.valueOf(Game.get("com.tornevan.hud.License", "status"))); i++) Thread.sleep(50);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void licenceStatus(String name) throws Exception {
        // A raw Class is needed because the enum comes from the game's class loader and has no
        // compile-time type here.
        Class status = Launcher.gameClass("com.tornevan.hud.License$LicenseStatus");
        Game.set("com.tornevan.hud.License", "status", Enum.valueOf(status, name));
    }

    /** How many pixels of the frame show the bare sky (nothing drawn over it). */
    private long skyPixels(String png) throws Exception {
        BufferedImage img = ImageIO.read(dir.resolve(png).toFile());
        long n = 0;
        for (int y = 0; y < img.getHeight(); y++) for (int x = 0; x < img.getWidth(); x++) if (img.getRGB(x, y) == 0xFF78A7FF) n++;
        return n;
    }

    @Test
    void thePingSampleShowsInTheStatsHud() throws Exception {
        Game.start(dir);
        Game.licensed();
        Game.set(SETTINGS, "statsHud", true);
        // Sets the latency to 40 ms, ticks and waits 200 ms so a ping sample exists before the
        // frame is drawn.
        String frame = Game.run("join", "latency 40", "tick", "wait 200", "frame");
        Matcher m = Pattern.compile("PING \\| (\\d+) \\| ms").matcher(frame);
        assertTrue(m.find(), frame);
        assertTrue(Integer.parseInt(m.group(1)) >= 40, frame);
    }

    @Test
    void theSidebarIsRestyledOrReplaced() throws Exception {
        Game.start(dir);
        Game.run("join");
        Game.run(SIDEBAR);
        // Draws a vanilla frame before licensing, as the baseline for the pixel comparison.
        Game.run("frame vanilla.png");
        Game.licensed();
        Game.set(SETTINGS, "sbBackground", 3);
        Game.set(SETTINGS, "sbHead", true);
        Game.run("frame clear.png");
        // The Clear background (sbBackground 3) must uncover more than 1000 extra sky pixels
        // compared with the vanilla sidebar.
        assertTrue(skyPixels("clear.png") > skyPixels("vanilla.png") + 1000, "the Clear background drops the fills");
        assertTrue(Game.run("resolved").contains("textures/entity/player"), "the face is drawn by the title");

        // The donut layout replaces the sidebar: it keeps money, kills and a ping line, and drops
        // the region line and the server title.
        Game.set(SETTINGS, "sbDonut", true);
        String frame = Game.run("frame donut.png");
        assertTrue(frame.contains("$ Money 12k") && frame.contains("⚔ Kills 7") && frame.contains("Ping (0ms)"), frame);
        assertFalse(frame.contains("NA East") || frame.contains("MY SERVER"), frame);
    }

    @Test
    void badgesGoOnNametagsCarriersAndTextDisplaysAndFakeNameHidesYours() throws Exception {
        Game.start(dir);
        Game.licensed();
        // Rank 1 puts the U+E001 badge glyph, from the tornevan:nametag font, in front of names.
        Game.set("com.tornevan.hud.License", "rank", 1);
        // Adds a carrier with a custom name riding Steve and a text display whose lines end with
        // Steve's name, so the badge can be checked on both.
        Game.run("join", "view back", "tick 20", "rider Steve &6Crown", "textdisplay Steve &7Level 5|Steve");
        String tags = Game.run("nametags");
        assertTrue(tags.contains("LocalPlayer: name tag \"[tornevan:nametag U+E001] Steve\""), tags);
        assertTrue(tags.contains("ArmorStand (invisible): name tag \"[tornevan:nametag U+E001] Crown\""), tags);
        assertTrue(tags.contains("text \"Level 5\" \"[tornevan:nametag U+E001] Steve\""), tags);

        // With fakeName on, "Player" replaces the name and its badge on the player, on the carrier
        // and in the text display.
        Game.set(SETTINGS, "fakeName", true);
        tags = Game.run("nametags");
        assertTrue(tags.contains("LocalPlayer: name tag \"Player\"") && tags.contains("ArmorStand (invisible): name tag \"Player\"")
                && tags.contains("text \"Level 5\" \"Player\""), tags);
    }

    @Test
    void vanillaHudAndNametagsWithoutAUsableLicence() throws Exception {
        Game.start(dir);
        // Waits for OFFLINE so the checks below run with the licence not usable.
        settled();
        Game.set(SETTINGS, "statsHud", true);
        Game.set(SETTINGS, "sbBackground", 3);
        Game.set(SETTINGS, "fakeName", true);
        Game.run("join", "view back", "rider Steve Crown");
        Game.run(SIDEBAR);
        String frame = Game.run("frame");
        assertFalse(frame.contains("PING"), frame);
        // The plain sidebar shows its title, the line text and the score 5 together.
        assertTrue(frame.contains("MY SERVER | $ 12k | 5"), frame);
        // With status INVALID, the player's own tag is not drawn and the carrier shows its bare
        // name with no badge and no fake name.
        licenceStatus("INVALID");
        String tags = Game.run("nametags");
        assertTrue(tags.contains("LocalPlayer: no name tag") && tags.contains("ArmorStand (invisible): name tag \"Crown\""), tags);
    }
}
