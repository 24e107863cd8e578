package com.tornevan.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.tornevan.Game;

/**
 * Tests the zoom and freelook keys in the running client. It covers the field of view while zoom
 * is held and with the wheel, a release halfway through the ease, freelook turning only the
 * camera, restoring the mod's binds from their backup file, and vanilla behaviour without a
 * licence or with zoom off.
 */
class CameraZoomTest {
    private static final String SETTINGS = "com.tornevan.hud.ClientSettings";
    @TempDir Path dir;

    private static String fov(String cameraLine) {
        // Pulls the number after "fov" from a camera line; for example, "fov 70.00 (options 70)"
        // gives 70.00.
        Matcher m = Pattern.compile("fov ([\\d.]+)").matcher(cameraLine);
        assertTrue(m.find(), cameraLine);
        return m.group(1);
    }

    @Test
    void zoomDividesTheFovWhileHeldAndTheWheelZoomsDeeper() throws Exception {
        Game.start(dir);
        Game.licensed();
        // With zoomSmooth off, the first camera line after the key press already shows the full
        // zoom.
        Game.set(SETTINGS, "zoomSmooth", false);
        Game.run("join");
        // From the options fov of 70, holding zoom gives 17.50, which is 70/4. One wheel step then
        // gives 11.67, which is 70/6.
        assertEquals("17.50", fov(Game.run("key hold key.tornevan.zoom", "camera")));
        // While zoomed, the wheel is taken by the zoom and the hotbar stays at slot 0. Unzoomed,
        // the same step moves it to slot 8.
        assertTrue(Game.run("wheel 1").contains("hotbar slot 0"), "the zoom takes the wheel");
        assertEquals("11.67", fov(Game.run("camera")));
        assertEquals("70.00", fov(Game.run("key release key.tornevan.zoom", "camera")));
        assertTrue(Game.run("wheel 1").contains("hotbar slot 8"), "unzoomed, the wheel turns the hotbar");
    }

    @Test
    void releasingMidEaseCarriesOnFromTheSameZoom() throws Exception {
        Game.start(dir);
        Game.licensed();
        Game.run("join", "key hold key.tornevan.zoom", "camera");
        // Half way through the ease in, no time passing between the frames.
        Game.set("com.tornevan.hud.CameraZoom", "zoomProgress", 0.5);
        Game.set("com.tornevan.hud.CameraZoom", "lastNanos", 0L);
        String held = fov(Game.run("camera"));
        Game.run("key release key.tornevan.zoom");
        Game.set("com.tornevan.hud.CameraZoom", "lastNanos", 0L);
        assertEquals(held, fov(Game.run("camera")));
    }

    @Test
    void freelookTurnsTheCameraWhileThePlayerKeepsItsRotation() throws Exception {
        Game.start(dir);
        Game.licensed();
        Game.run("join", "key hold key.tornevan.freelook");
        // With freelook held, "look 100 20" turns only the camera, by 15 and 3 degrees, and the
        // view moves to third person from behind. The player's yaw and pitch stay at 0.
        assertTrue(Game.run("look 100 20").contains(
                "camera yaw 15.0 pitch 3.0, fov 70.00 (options 70), view THIRD_PERSON_BACK; player yaw 0.0 pitch 0.0"));
        Game.run("key release key.tornevan.freelook");
        // After release, the camera goes back to the player's rotation, so the next "look 100 0"
        // turns both of them from 0 to yaw 15 in first person.
        assertTrue(Game.run("look 100 0").contains("camera yaw 15.0 pitch 0.0, fov 70.00 (options 70), view FIRST_PERSON; player yaw 15.0 pitch 0.0"));
    }

    @Test
    void resetControlsArePutBackFromTheBackup() throws Exception {
        Game.start(dir);
        // After 40 ticks, the zoom bind to z has been written to tornevan-keys.properties.
        assertTrue(Game.run("bind key.tornevan.zoom z", "tick 40").contains("ticked 40"));
        assertTrue(Files.readString(dir.resolve("config/tornevan-keys.properties")).contains("key.tornevan.zoom=key.keyboard.z"));
        // Another launcher wrote options.txt without the mod's controls.
        Files.writeString(dir.resolve("options.txt"), "key_key.attack:key.mouse.1\n");
        // This start finds no mod controls in options.txt. The assertions expect the bind to come
        // back from tornevan-keys.properties and be written into options.txt again.
        Game.start(dir);
        assertTrue(Game.run("bind key.tornevan.zoom").contains("is bound to key.keyboard.z"));
        assertTrue(Files.readString(dir.resolve("options.txt")).contains("key_key.tornevan.zoom:key.keyboard.z"));
    }

    @Test
    void vanillaCameraWithoutAUsableLicenceOrWithZoomOff() throws Exception {
        Game.start(dir);
        Game.set(SETTINGS, "zoomSmooth", false);
        Game.run("join");
        // Without licensed(), holding zoom leaves fov at 70, and freelook turns the player along
        // with the camera in first person.
        assertTrue(Game.run("key hold key.tornevan.zoom", "camera").contains("fov 70.00"));
        Game.run("key release key.tornevan.zoom", "key hold key.tornevan.freelook");
        assertTrue(Game.run("look 100 20").contains("camera yaw 15.0 pitch 3.0, fov 70.00 (options 70), view FIRST_PERSON; player yaw 15.0 pitch 3.0"));
        Game.run("key release key.tornevan.freelook");

        Game.licensed();
        // Even with the licence active, zoomEnabled=false keeps the fov at 70.
        Game.set(SETTINGS, "zoomEnabled", false);
        assertTrue(Game.run("key hold key.tornevan.zoom", "camera").contains("fov 70.00"));
    }
}
