/*
 * Each test starts the game on a fresh temporary directory through Game, opens the DECOR page and
 * checks two things: the decoration geometry the world submits, given as a total vertex count, and
 * the JSON array saved to config/tornevan-room.json. The first test places decorations itself and
 * restarts the game to show they are read back. The other two write the room file before
 * Game.start, so the join reads it. Game.licensed() is called before the menu is opened in each
 * test.
 */
package com.tornevan.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.tornevan.Game;

class RoomDecorTest {
    // One box is 6 faces drawn both ways: 48 vertices. Tree 29 boxes, snow 2, gift 4.
    private static final int TREE = 29 * 48, SNOW = 2 * 48, GIFT = 4 * 48;
    private static final String DECOR = "geometry entity_cutout_cull(tornevan:textures/figure/white.png) vertices=";

    @TempDir Path dir;

    private Path roomFile() { return dir.resolve("config/tornevan-room.json"); }

    @Test
    void placedDecorationsAreSubmittedAndComeBackAfterARestart() throws Exception {
        Game.start(dir);
        Game.licensed();
        Game.run("join", "key press key.tornevan.open");
        Game.click("DECOR");
        Game.run("aim 0 -1 0");
        Game.click("Place");
        // The second, a gift, turned a quarter and scaled up.
        Game.click("Rotate");
        Game.click("Scale up");
        // The model button shows the current model and each click moves to the next one: Christmas
        // Tree, then Snow, then Gift, so the second Place puts down a gift.
        Game.click("Model: Christmas Tree");
        Game.click("Model: Snow");
        Game.run("aim 1 -1 0");
        Game.click("Place");
        // Gift goes to Christmas Tree and then to Snow, so the third decoration is snow.
        Game.click("Model: Gift");
        Game.click("Model: Christmas Tree");
        Game.run("aim 2 -1 0");
        Game.click("Place");
        assertTrue(Game.run("world").contains(DECOR + (TREE + GIFT + SNOW)));
        // The button counts the placed decorations, and this click drops the snow.
        Game.click("Remove last of 3");

        Game.run("quit");
        Game.start(dir);
        assertTrue(Game.run("join", "world").contains(DECOR + (TREE + GIFT)));
        JsonArray saved = JsonParser.parseString(Files.readString(roomFile())).getAsJsonArray();
        assertEquals(2, saved.size());
        JsonObject second = saved.get(1).getAsJsonObject();
        // Type 2 is the gift, which matches the second test, where types 2 and 1 give GIFT plus
        // SNOW.
        assertEquals(2, second.get("t").getAsInt());
        assertEquals(1, second.get("x").getAsInt());
        // The aim was at y -1 and the saved y is 0, so a decoration lands one block above the
        // aimed block.
        assertEquals(0, second.get("y").getAsInt());
        // One Rotate gives r 1, and one Scale up takes s from 1 to 1.25.
        assertEquals(1, second.get("r").getAsInt());
        assertEquals(1.25f, second.get("s").getAsFloat());
    }

    @Test
    void aRoomFileIsReadOnJoinAndWrittenBackWithEveryField() throws Exception {
        Files.createDirectories(roomFile().getParent());
        Files.writeString(roomFile(), "[{\"t\":2,\"x\":5,\"y\":3,\"z\":5,\"r\":3,\"s\":2.5,\"h\":0.0},"
                + "{\"t\":1,\"x\":6,\"y\":3,\"z\":7,\"r\":0,\"s\":1.0,\"h\":0.25}]");
        Game.start(dir);
        assertTrue(Game.run("join", "world").contains(DECOR + (GIFT + SNOW)));
        Game.licensed();
        Game.run("key press key.tornevan.open");
        Game.click("DECOR");
        // The player stands at 0,0,0: the first decoration moves there, the second keeps its offset.
        Game.click("Bring here");
        // Both decorations move by (-5,-3,-5), so (6,3,7) becomes (1,0,2); r, s and h stay the
        // same and the field order is kept.
        assertEquals("[{\"t\":2,\"x\":0,\"y\":0,\"z\":0,\"r\":3,\"s\":2.5,\"h\":0.0},"
                + "{\"t\":1,\"x\":1,\"y\":0,\"z\":2,\"r\":0,\"s\":1.0,\"h\":0.25}]", Files.readString(roomFile()));
    }

    @Test
    void aMalformedRoomFileLoadsNothingAndThePlaceAfterItWritesAValidFile() throws Exception {
        Files.createDirectories(roomFile().getParent());
        // The JSON is cut off partway through the first object.
        Files.writeString(roomFile(), "[{\"t\":0,\"x\":");
        Game.start(dir);
        assertFalse(Game.run("join", "world").contains(DECOR));
        Game.licensed();
        Game.run("key press key.tornevan.open");
        Game.click("DECOR");
        // A count of 0 shows that the broken file added nothing.
        assertTrue(Game.run("screen").contains("Remove last of 0"));
        Game.run("aim 0 -1 0");
        Game.click("Place");
        // The save replaces the broken file with a one-element array.
        assertEquals(1, JsonParser.parseString(Files.readString(roomFile())).getAsJsonArray().size());
    }
}
