package com.tornevan.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.tornevan.Game;

class SkinCosmeticTest {
    /**
     * This falls back to run/services when the property is unset, and the lookup test writes its
     * skin under skins/ here.
     */
    private static final Path DATA = Path.of(System.getProperty("standin.data", "run/services"));
    /**
     * The same id goes into the users file and into the player command, so that entry applies to
     * the player added later.
     */
    private static final String NOTCH = "b50ad385-829d-3141-a216-7e7d7539ba7f";

    @TempDir Path dir;

    /** A 64x64 skin; a slim one leaves the two arm pixels clear. */
    private static void skin(Path file, boolean slim) throws Exception {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < 64; x++) for (int y = 0; y < 64; y++) img.setRGB(x, y, slim ? 0xFF2040C0 : 0xFF30A030);
        // The knight skin from this method is worn with model=SLIM, and the skin with these two
        // pixels opaque is worn with model=WIDE.
        if (slim) { img.setRGB(54, 20, 0); img.setRGB(55, 31, 0); }
        Files.createDirectories(file.getParent());
        ImageIO.write(img, "png", file.toFile());
    }

    private static void openPage(String page) throws Exception {
        Game.run("join", "key press key.tornevan.open");
        Game.click(page);
    }

    /** Clicks the text box of the row below the widget labelled {@code above}, then types {@code text}. */
    private static void typeBelow(String above, String text) throws Exception {
        // The pattern finds the quoted label that starts with above, with any rest of the label
        // allowed, followed by its position "at x,y" in the screen dump.
        Matcher m = Pattern.compile("\"" + Pattern.quote(above) + "[^\"]*\" at (\\d+),(\\d+)").matcher(Game.run("screen"));
        assertTrue(m.find(), above);
        // For example, a label at (100,60) makes this click (250,92), then type the text.
        Game.run("click " + (Integer.parseInt(m.group(1)) + 150) + " " + (Integer.parseInt(m.group(2)) + 32), "type " + text);
    }

    /** Waits (ticking) for the skin lookup to end and shows the page again. */
    private static String lookUp(String name) throws Exception {
        typeBelow("Original skin slim", name);
        Game.click("Look up skin");
        // This waits at most 100 times 50 ms, so a lookup that never ends still moves on after
        // about five seconds.
        for (int i = 0; i < 100 && (boolean) Game.call("com.tornevan.hud.SkinManager", "isLookingUp"); i++) Game.run("wait 50");
        Game.click("Looking up " + name);
        return Game.run("screen");
    }

    @Test
    void aSkinFromAFileAndOneLookedUpByNameAreWornSlimAndWideAndKeptInTheHistory() throws Exception {
        Path file = dir.resolve("Knight.png");
        skin(file, true);
        skin(DATA.resolve("skins/Wideboy.png"), false);
        try {
            Game.start(dir);
            Game.licensed();
            openPage("SKINS");
            Game.run("pick skin " + file, "tick");
            Game.click("Refresh");
            assertTrue(Game.run("screen").contains("Added Knight. Click it to wear it."));
            // The skin button cycles from Your own to the skin just added.
            Game.click("Skin: Your own");
            assertTrue(Game.run("skins").contains("Steve: body=tornevan:skins/knight.png cape=none elytra=none model=SLIM"));
            assertTrue(Game.run("view back", "world").contains("model_part entity_cutout(tornevan:skins/knight.png) vertices=144"));

            assertTrue(lookUp("wideboy").contains("Added Wideboy. Click it to wear it."));
            // The next step of the cycle is the looked-up Wideboy.
            Game.click("Skin: Knight.png (slim)");
            assertTrue(Game.run("skins").contains("Steve: body=tornevan:skins/wideboy.png cape=none elytra=none model=WIDE"));
            assertTrue(Files.readString(dir.resolve("config/tornevan.properties")).contains("skin=Wideboy.png"));

            // Both worn skins are in the history; the older one comes back from there.
            try (var files = Files.list(dir.resolve("config/tornevan/skin-history"))) {
                // Each worn skin leaves one file here, so the count is two.
                assertEquals(2, files.count());
            }
            Game.click("Delete Knight.png");
            Game.click("Recent: Wideboy (wide)");
            // Knight still appears among the recent skins after Delete, because it comes from the
            // history.
            assertTrue(Game.run("screen").contains("Recent: Knight (slim)"));
            Game.click("Wear recent skin");
            assertTrue(Game.run("skins").contains("Steve: body=tornevan:skins/knight.png"));
        } finally {
            Files.deleteIfExists(DATA.resolve("skins/Wideboy.png"));
        }
    }

    @Test
    void aNameTheMojangStandInDoesNotKnowSavesNothing() throws Exception {
        Game.start(dir);
        Game.licensed();
        openPage("SKINS");
        assertTrue(lookUp("Nobody_h9").contains("No player called Nobody_h9"));
        try (var files = Files.list(dir.resolve("config/tornevan/skins"))) {
            assertEquals(0, files.count());
        }
    }

    @Test
    void aWornCosmeticAndStickerAreSubmittedOnThePlayerAndAFigureInTheWorld() throws Exception {
        Files.createDirectories(dir.resolve("config"));
        // Notch is a known user (seen before) who wears the Crimson headphones.
        Files.writeString(dir.resolve("config/tornevan-users.properties"), NOTCH + "=|0|headphones\\:3\n");
        Game.start(dir);
        Game.licensed();
        openPage("COSMETICS");
        // Turning headphones on wears palette 0, shown as Midnight, and one click takes the
        // sticker from none to Halloween.
        Game.click("Wear Headphones: off");
        Game.click("Sticker: none");
        String screen = Game.run("screen");
        assertTrue(screen.contains("Wear Headphones: Midnight") && screen.contains("Sticker: Halloween"), screen);
        assertTrue(Files.readString(dir.resolve("config/tornevan.properties")).contains("cosmetics=headphones\\:0"));
        // Two clicks move the figure past parachute, and the 18-vertex, two-colour geometry
        // checked below is that figure.
        Game.click("Figure: none");
        Game.click("Figure: parachute");

        Game.run("player Notch " + NOTCH, "tick", "view back");
        String world = Game.run("world");
        // Seven headphone boxes on each head, in each wearer's palette texture; the chair at your feet.
        assertTrue(world.contains("model_part entity_cutout(tornevan:cosmetics/headphones_0) vertices=168 boxes=7"), world);
        assertTrue(world.contains("model_part entity_cutout(tornevan:cosmetics/headphones_3) vertices=168 boxes=7"), world);
        assertTrue(world.contains("geometry entity_cutout(tornevan:textures/figure/white.png) vertices=18 colors=[FF6B4423, FF8B5A2B]"), world);
        // The sticker's glyph follows your name on your name tag, and goes out with what you wear.
        assertTrue(world.contains("Steve \uE020"), world);
        // The worn items come back as a comma-joined list of name:index pairs.
        assertEquals("headphones:0,sticker:0", Game.call("com.tornevan.hud.CosmeticCatalog", "getWornSpec"));
    }
}
