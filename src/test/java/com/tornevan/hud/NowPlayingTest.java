package com.tornevan.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;
import com.tornevan.Game;

/** Now playing, lyrics, sky lyrics and headphone notes, through the start, the stand-in services and nowplaying.json. */
class NowPlayingTest {
    /** The stand-in servers' data folder (the launcher's, relative to the test run's folder). */
    private static final Path DATA = Path.of(System.getProperty("standin.data", "run/services"));

    @TempDir Path dir;

    @BeforeEach
    void start() throws Exception {
        Game.start(dir, "musicEnabled=true\nskyLyrics=true\n");
        Game.licensed();
    }

    /**
     * Lets the lyrics and cover lookups a test started finish, so they don't log into its game folder while it is removed.
     */
    @AfterEach
    void settle() throws Exception {
        if (!Files.exists(dir.resolve("config/tornevan/nowplaying.json"))) return;
        for (int i = 0; i < 40 && (int) Game.call("com.tornevan.hud.NowPlaying", "getStatus") < NowPlaying.SYNCED; i++) Game.run("wait 250");
        Game.run("wait 500");
    }

    /** Renders frames (with real time passing) until the frame's text holds every one of {@code expected}. */
    private static String frameUntil(String... expected) throws Exception {
        String out = "";
        for (int i = 0; i < 40; i++) {
            out = Game.run("wait 250", "frame", "resolved");
            boolean all = true;
            for (String e : expected) all &= out.contains(e);
            if (all) return out;
        }
        return out;
    }

    private static void lyrics(String track, String lrc) throws Exception {
        Files.createDirectories(DATA.resolve("lyrics"));
        Files.writeString(DATA.resolve("lyrics").resolve(track + ".lrc"), lrc);
    }

    @Test
    void aTrackShowsInTheCardWithItsCoverAndTheSyncedLineOfTheMoment() throws Exception {
        lyrics("Ada Finch - Glass Rivers", "[00:00.00]Morning comes slowly\n[00:30.00]Rivers run under glass\n[01:00.00]Hold the light\n");
        Files.createDirectories(DATA.resolve("covers"));
        ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "png",
                DATA.resolve("covers/Ada Finch - Glass Rivers.png").toFile());

        Game.run("join", "nowplaying playing 31 200 Spotify Ada Finch - Glass Rivers");
        String out = frameUntil("Rivers", "under", "glass", "tornevan:album_art_a");
        assertTrue(out.contains("NOW PLAYING | Glass Rivers | Ada Finch | Spotify"), out);
        assertTrue(out.contains("| run |"), out);
        assertTrue(out.contains("tornevan:album_art_a"), out);
        assertTrue(out.matches("(?s).*\\| 0:3\\d \\| -2:4\\d\\b.*"), out);
        assertEquals(NowPlaying.SYNCED, Game.call("com.tornevan.hud.NowPlaying", "getStatus"));
    }

    @Test
    void aTrackPlayedWhileTheLastTracksLyricsAreStillLookedUpKeepsItsOwnLyrics() throws Exception {
        lyrics("Ada Finch - Glass Rivers", "[00:00.00]Morning comes slowly\n[00:30.00]Rivers run under glass\n[01:00.00]Hold the light\n");
        // In front of the stand-in lyrics service: the first track's lookups wait until released.
        String real = System.getProperty("tornevan.lyricsServer");
        HttpClient http = HttpClient.newHttpClient();
        CountDownLatch asked = new CountDownLatch(1), release = new CountDownLatch(1);
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        slow.setExecutor(Executors.newCachedThreadPool());
        slow.createContext("/", ex -> {
            try {
                if (ex.getRequestURI().getRawQuery().contains("Slow")) { asked.countDown(); release.await(); }
                HttpResponse<byte[]> r = http.send(HttpRequest.newBuilder(URI.create(real + ex.getRequestURI())).build(),
                        HttpResponse.BodyHandlers.ofByteArray());
                ex.sendResponseHeaders(r.statusCode(), r.body().length == 0 ? -1 : r.body().length);
                ex.getResponseBody().write(r.body());
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            ex.close();
        });
        slow.start();
        System.setProperty("tornevan.lyricsServer", "http://127.0.0.1:" + slow.getAddress().getPort());
        try {
            Game.run("join", "nowplaying playing 1 200 Spotify Slow Band - First Song");
            for (int i = 0; i < 40 && asked.getCount() > 0; i++) Game.run("wait 250");
            assertEquals(0, asked.getCount());
            Game.run("nowplaying playing 31 200 Spotify Ada Finch - Glass Rivers", "wait 1500");
            // The first track's lookup ends only now, after the second track was asked for.
            release.countDown();
            Game.run("wait 1500");
            String out = frameUntil("Rivers", "under", "glass");
            assertTrue(out.contains("under"), out);
            assertEquals(NowPlaying.SYNCED, Game.call("com.tornevan.hud.NowPlaying", "getStatus"));
        } finally {
            System.setProperty("tornevan.lyricsServer", real);
            slow.stop(0);
        }
    }

    @Test
    void aTrackWithNoLyricsOrCoverShowsTheFallbacks() throws Exception {
        Game.run("join", "nowplaying playing 3 180 AppleMusic Bo Lindqvist - Quiet Harbor");
        String out = frameUntil("Quiet Harbor |   ·  Bo Lindqvist");
        assertTrue(out.contains("Quiet Harbor |   ·  Bo Lindqvist"), out);
        // The card's source row and the placeholder note where the cover would be.
        assertTrue(out.contains("Apple Music"), out);
        assertTrue(out.contains("\uEAFC"), out);
        assertFalse(out.contains("album_art"), out);
        // The lyrics service answered but had nothing: no lyrics rather than "missing", and the pill keeps the title.
        for (int i = 0; i < 40 && NowPlaying.LOADING == (int) Game.call("com.tornevan.hud.NowPlaying", "getStatus"); i++) Game.run("wait 250");
        assertEquals(NowPlaying.PLAIN, Game.call("com.tornevan.hud.NowPlaying", "getStatus"));
        out = Game.run("frame");
        assertTrue(out.contains("Quiet Harbor |   ·  Bo Lindqvist"), out);
    }

    @Test
    void aMalformedNowPlayingFileIsDroppedAndTheNextRecordShows() throws Exception {
        Game.run("join", "nowplaying raw {\"app\":\"Spotify\",\"title\":\"Half Writ");
        String out = Game.run("wait 1500", "frame");
        assertFalse(out.contains("NOW PLAYING"), out);
        Game.run("nowplaying raw {\"app\":\"Spotify\",\"title\":{\"x\":1},\"status\":\"playing\"}");
        out = Game.run("wait 1500", "frame");
        assertFalse(out.contains("NOW PLAYING"), out);

        Game.run("nowplaying playing 1 120 Spotify Cleo Marsh - Whole Again");
        out = frameUntil("NOW PLAYING | Whole Again | Cleo Marsh");
        assertTrue(out.contains("NOW PLAYING | Whole Again | Cleo Marsh"), out);
    }

    @Test
    void skyLyricsSubmitTheLineInTimedGroupsWithTheFilteredWordCensored() throws Exception {
        lyrics("Juno Vale - Paper Lanterns", "[00:00.00]Paper lanterns over the water\n[00:10.00]Say nyqa to the night wind\n[00:40.00]Light the way home\n");
        Game.run("join", "nowplaying playing 8 200 Spotify Juno Vale - Paper Lanterns");
        // Collect what the world drew, frame after frame, until the second group is up.
        StringBuilder seen = new StringBuilder();
        for (int i = 0; i < 60 && seen.indexOf("the night wind") < 0; i++) {
            seen.append(Game.run("wait 100", "world"));
        }
        String all = seen.toString();
        int first = all.indexOf("Say **** to"), second = all.indexOf("the night wind");
        assertTrue(first >= 0 && second > first, all);
        assertFalse(all.contains("nyqa"), all);
        assertTrue(all.contains("geometry text"), all);
    }

    @Test
    void notesSpawnAroundAnotherPlayerWearingHeadphones() throws Exception {
        String id = "0f3c2a91-5d47-4c1e-9a0b-7e2d4c6f8a11";
        // Alex is a known user wearing headphones (remembered from an earlier session; read at the first tick).
        Files.writeString(dir.resolve("config/tornevan-users.properties"), id + "=|0|headphones\\:2\n");
        start();
        String out = Game.run("join", "player Alex " + id, "particles", "tick 20", "particles");
        assertTrue(out.matches("(?s).*particles: [1-9].*"), out);
        assertTrue(out.contains("minecraft:note at "), out);
        // Notes float beside Alex's head, 2 blocks east of the player (x 1.6..2.4, around eye height).
        assertTrue(out.matches("(?s).*minecraft:note at [12]\\.\\d\\d,1\\.\\d\\d,.*"), out);
    }
}
