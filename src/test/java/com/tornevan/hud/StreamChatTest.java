package com.tornevan.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Array;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.tornevan.Game;

import standin.launch.Launcher;

class StreamChatTest {
    @TempDir Path dir;

    /** Starts the client with stream chat on, pointed at the stand-in relay, and waits for it to connect. */
    private void startConnected() throws Exception {
        if (Launcher.servers() == null) Game.start(dir); // the first start in this JVM starts the stand-ins
        Game.start(dir, "streamEnabled=true\nstreamServer="
                + Launcher.servers().relay().url() + "\nstreamTwitch=ninja\nstreamYoutube=mrbeast\n");
        Game.run("join");
        waitFor(() -> state() == 2);
    }

    private static int state() {
        try {
            return (int) Game.call("com.tornevan.hud.ChatRelay", "getState");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Ticks the client until the condition holds (the relay and image loads answer on other threads). */
    private static void waitFor(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 15_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Game.run("tick");
            Thread.sleep(50);
        }
    }

    private static String frameUntil(String... parts) throws Exception {
        String[] out = {""};
        waitFor(() -> {
            try {
                out[0] = Game.run("frame", "resolved");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            for (String p : parts) if (!out[0].contains(p)) return false;
            return true;
        });
        return out[0];
    }

    /** The texts the frame drew. */
    private static String texts(String out) {
        return out.lines().filter(l -> l.startsWith("text: ")).findFirst().orElse("");
    }

    private static void writePng(Path file) throws Exception {
        Files.createDirectories(file.getParent());
        var img = new java.awt.image.BufferedImage(18, 18, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        javax.imageio.ImageIO.write(img, "png", file.toFile());
    }

    /** The newest relay line as the game holds it. */
    private static Object lastLine() throws Exception {
        Object lines = Launcher.gameClass("com.tornevan.hud.ChatRelay").getMethod("getRecentLines", int.class).invoke(null, 1);
        return Array.get(lines, 0);
    }

    private static Object field(Object o, String name) throws Exception {
        return o.getClass().getField(name).get(o);
    }

    @Test
    void chatFromTwoPlatformsShowsWithBadgeEmoteViewersAndStatusAndTheRelayReconnects() throws Exception {
        Path data = Path.of(System.getProperty("standin.data", "run/services"));
        writePng(data.resolve("badges/global/moderator/1.png"));
        writePng(data.resolve("emotes/25.png"));
        startConnected();
        assertTrue(Launcher.servers().relay().clientTargets().contains("/chat?twitch=ninja&youtube=mrbeast"));

        Game.run("relay chat twitch Ninja color=#9D6CFF badges=moderator/1 emotes=25:10-14 lets gooo Kappa",
                "relay chat youtube MrBeast first",
                "relay viewers twitch 1200", "relay viewers youtube 300", "relay status youtube on");
        // Both lines, the total viewers, and the badge and emote images from the stand-in CDN.
        String out = frameUntil("Ninja", "MrBeast", "1.5K", "chat/asset_1", "chat/asset_2");
        assertTrue(texts(out).contains("Ninja | lets | gooo"), out);
        assertFalse(texts(out).contains("Kappa"), out);
        assertEquals(0xFF9D6CFF, field(lastLineOf("Ninja"), "color"));

        // The relay goes down: the client notices, and after its backoff connects again.
        Game.run("relay stop");
        waitFor(() -> state() == 3);
        Game.run("relay start");
        waitFor(() -> state() == 2);
        // A line with no badges, emotes or colour shows too.
        Game.run("relay chat tiktok charli omg hi");
        frameUntil("charli", "omg");
    }

    private static Object lastLineOf(String author) throws Exception {
        Object lines = Launcher.gameClass("com.tornevan.hud.ChatRelay").getMethod("getRecentLines", int.class).invoke(null, 10);
        for (int i = Array.getLength(lines) - 1; i >= 0; i--) {
            if (author.equals(field(Array.get(lines, i), "author"))) return Array.get(lines, i);
        }
        throw new AssertionError("no line from " + author);
    }

    @Test
    void relayLinesAreParsedForBadgesEmotesByCodePointAndColoursAndOtherLinesAreIgnored() throws Exception {
        startConnected();
        // Emote indices count code points: the emoji before "Kappa" is one.
        Game.run("relay raw {\"type\":\"chat\",\"platform\":\"twitch\",\"name\":\"a\",\"text\":\"\uD83D\uDE00 Kappa hi\","
                + "\"color\":\"ff8800\",\"badges\":\"moderator/1,subscriber/12\",\"emotes\":\"25:2-6\"}");
        String out = frameUntil("a | hi");
        assertFalse(texts(out).contains("app"), out);
        Object line = lastLine();
        assertEquals(0xFFFF8800, field(line, "color"));
        assertEquals("[moderator/1, subscriber/12]", java.util.Arrays.toString((String[]) field(line, "badgeKeys")));
        assertEquals("[moderator, subscriber]", java.util.Arrays.toString((String[]) field(line, "badgeRoles")));

        // Other platforms send roles as an array; mod and sub take Twitch's names. A bad colour is none.
        Game.run("relay raw {\"type\":\"chat\",\"platform\":\"youtube\",\"name\":\"b\",\"text\":\"yo\",\"color\":\"#abc\",\"badges\":[\"mod\",\"sub\",\"vip\"]}");
        waitFor(() -> {
            try {
                return "b".equals(field(lastLine(), "author"));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        line = lastLine();
        assertEquals(0, field(line, "color"));
        assertEquals("[moderator, member, vip]", java.util.Arrays.toString((String[]) field(line, "badgeRoles")));
        assertEquals(0, ((String[]) field(line, "badgeKeys")).length);

        // An unknown type, text that is no JSON object and a chat line with no text change nothing;
        // a following line shows they were read and passed over.
        Game.run("relay raw {\"type\":\"raid\",\"name\":\"x\",\"text\":\"raid!\"}", "relay raw not json",
                "relay raw {\"type\":\"chat\",\"platform\":\"twitch\",\"name\":\"c\",\"text\":\"\"}",
                "relay raw {\"type\":\"chat\",\"platform\":\"twitch\",\"name\":\"d\",\"text\":\"last\"}");
        waitFor(() -> {
            try {
                return "d".equals(field(lastLine(), "author"));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        assertEquals(3, Game.call("com.tornevan.hud.ChatRelay", "getLineCount"));
    }
}
