package com.tornevan.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mojang.blaze3d.platform.NativeImage;
import com.tornevan.Game;

class CapeTest {
    private static final String NOTCH = "b50ad385-829d-3141-a216-7e7d7539ba7f";

    @TempDir Path dir;

    /** A 64x64 picture, left half red, right half blue, written as {@code format}. */
    private Path picture(String name, String format) throws Exception {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) for (int y = 0; y < 64; y++) img.setRGB(x, y, x < 32 ? 0xC02020 : 0x2020C0);
        Path file = dir.resolve(name);
        ImageIO.write(img, format, file.toFile());
        return file;
    }

    private Path capes() { return dir.resolve("config/tornevan/capes"); }

    /** The x of the crop frame's left edge in a new frame: the first white pixel across the picture's middle row. */
    private int cropFrameLeft() throws Exception {
        Game.run("frame");
        BufferedImage img = ImageIO.read(dir.resolve("screen.png").toFile());
        int y = img.getHeight() - img.getHeight() / 12;
        for (int x = img.getWidth() / 2; x < img.getWidth(); x++) if (img.getRGB(x, y) == 0xFFFFFFFF) return x;
        return -1;
    }

    private void openCapes() throws Exception {
        Game.run("join", "key press key.tornevan.open");
        Game.click("CAPES");
    }

    @Test
    void aPictureIsCroppedSavedWornRenamedAndDeletedAndAnimatedCapesShowOnYouAndAnotherUser() throws Exception {
        Path png = picture("knight.png", "png"), notPicture = Files.writeString(dir.resolve("notes.png"), "not a picture");
        // Notch is a user seen before, wearing the animated Storm cape.
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/tornevan-users.properties"), NOTCH + "=anim\\:storm|0|\n");
        Game.start(dir);
        Game.licensed();
        openCapes();

        // A file that is no picture is refused.
        Game.run("pick cape " + notPicture, "tick");
        Game.click("0 Lethal Client users");
        assertTrue(Game.run("screen").contains("That picture could not be read (use PNG)"));
        // A PNG opens the crop view at once: the picture, and its frame moved by the buttons.
        Game.run("pick cape " + png);
        String out = Game.run("frame", "resolved");
        assertTrue(out.contains("tornevan:cape_upload") && out.contains("Zoom in"), out);
        int left = cropFrameLeft();
        Game.click("Zoom in");
        int zoomed = cropFrameLeft();
        Game.click("Crop left");
        int moved = cropFrameLeft();
        assertTrue(zoomed > left && moved < zoomed, left + " " + zoomed + " " + moved);
        assertTrue(Game.click("Save cape").contains("handled"));
        String screen = Game.run("screen");
        assertTrue(screen.contains("Cape saved and equipped") && screen.contains("Cape: knight.png"), screen);
        // A 27x43 crop (zoom 1.5 of 40x64) saves at scale 3; its front is the crop's left part, red.
        BufferedImage saved = ImageIO.read(capes().resolve("knight.png").toFile());
        assertEquals(192, saved.getWidth());
        assertEquals(96, saved.getHeight());
        assertEquals(0xFFC02020, saved.getRGB(3, 3));
        assertTrue(Files.readString(dir.resolve("config/tornevan.properties")).contains("cape=knight.png"));
        assertTrue(Game.run("skins").contains("Steve: body=minecraft:textures/entity/player/slim/alex.png cape=tornevan:capes/knight.png"));
        assertTrue(Game.run("view back", "world").contains("model_part entity_cutout(tornevan:capes/knight.png) vertices=24"));

        // Renamed, it stays worn; deleted, nothing is worn.
        // The "Rename to" box is the row below the cape button.
        Matcher m = Pattern.compile("\"Cape: knight.png\" at (\\d+),(\\d+)").matcher(Game.run("screen"));
        assertTrue(m.find());
        Game.run("click " + (Integer.parseInt(m.group(1)) + 150) + " " + (Integer.parseInt(m.group(2)) + 32), "type Hero");
        Game.click("Rename knight.png");
        assertTrue(Files.exists(capes().resolve("Hero.png")) && !Files.exists(capes().resolve("knight.png")));
        assertTrue(Game.run("screen").contains("Cape: Hero.png"));
        Game.click("Delete Hero.png");
        assertFalse(Files.exists(capes().resolve("Hero.png")));
        assertTrue(Game.run("screen").contains("Cape: none"));

        // An animated cape shows while Fullbright is on (CapeGate), on you and on a user CapeSync knows.
        Game.click("Cape: none");
        assertTrue(Game.run("screen").contains("Cape: Aurora (animated)"));
        assertTrue(Game.run("skins").contains("cape=none"));
        Game.click("Fullbright: OFF");
        Game.run("player Notch " + NOTCH);
        String skins = Game.run("skins");
        assertTrue(skins.contains("Steve: body=minecraft:textures/entity/player/slim/alex.png cape=tornevan:animated_capes/aurora"), skins);
        assertTrue(skins.contains("Notch: body=minecraft:textures/entity/player/wide/steve.png cape=tornevan:animated_capes/storm"), skins);
        assertTrue(Game.run("world").contains("model_part entity_cutout(tornevan:animated_capes/storm) vertices=24 boxes=1 at=(2.00"));
    }

    @Test
    void aFailedSaveKeepsTheCropAndSelectsNothing() throws Exception {
        Path png = picture("knight.png", "png");
        Game.start(dir);
        Game.licensed();
        openCapes();
        Game.run("pick cape " + png, "tick");
        Game.click("0 Lethal Client users");
        // The capes folder can't be written: a file stands where it should be.
        Files.delete(capes());
        Files.writeString(capes(), "");
        Game.click("Save cape");
        String screen = Game.run("screen");
        assertTrue(screen.contains("Could not save the cape") && screen.contains("Save cape"), screen);
        assertEquals("", Game.get("com.tornevan.hud.ClientSettings", "cape"));
    }

    @Test
    void theCapeFrameHasTheFrontTheMirroredBackTheEdgesAndTheWholeCrop() {
        // A 40x64 crop: left half red, right half blue. Width 40 gives scale 4 (256x128).
        NativeImage src = new NativeImage(40, 64, true);
        for (int x = 0; x < 40; x++) for (int y = 0; y < 64; y++) src.setPixel(x, y, x < 20 ? 0xFFC00000 : 0xFF0000C0);
        NativeImage out = PixelImageTools.buildFrame(src, 0, 0, 40, 64);
        assertEquals(256, out.getWidth());
        assertEquals(128, out.getHeight());
        assertEquals(0xFFC00000, out.getPixel(4, 4));        // front, left
        assertEquals(0xFF0000C0, out.getPixel(43, 4));       // front, right
        assertEquals(0xFF000073, out.getPixel(48, 4));       // back: mirrored (blue first), at 0.6
        assertEquals(0xFFC00000, out.getPixel(0, 10));       // left edge stretched beside the front
        assertEquals(0xFF0000C0, out.getPixel(44, 10));      // right edge between front and back
        assertEquals(0xFFC00000, out.getPixel(4, 0));        // top edge above the front
        assertEquals(0xFFAC0000, out.getPixel(88, 0));       // the whole crop at (22s, 0), at 0.9
        assertEquals(0, out.getPixel(200, 120));             // outside the layout stays clear
    }
}
