package com.tornevan;

import java.nio.file.Files;
import java.nio.file.Path;

import standin.launch.Launcher;

/** Drives the stand-in launcher in-process, as the start command does, with console lines as text. */
public final class Game {
    private Game() {}

    /** Starts the client (again) with its game folder at {@code dir}; returns the launcher's report. */
    public static String start(Path dir) throws Exception {
        Files.createDirectories(dir.resolve("config"));
        System.setProperty("standin.gameDir", dir.toString());
        return Launcher.start();
    }

    /** Starts the client (again) with {@code settings} as its tornevan.properties. */
    public static String start(Path dir, String settings) throws Exception {
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/tornevan.properties"), settings);
        return start(dir);
    }

    /** Runs console lines in order and returns what they printed. */
    public static String run(String... lines) throws Exception {
        StringBuilder out = new StringBuilder();
        for (String line : lines) out.append(Launcher.exec(line));
        return out.toString();
    }

    /** Clicks the centre of the open screen's widget whose label starts with {@code label}; returns the output. */
    public static String click(String label) throws Exception {
        String screen = Launcher.exec("screen");
        var m = java.util.regex.Pattern.compile("\"" + java.util.regex.Pattern.quote(label)
                + "[^\"]*\" at (-?\\d+),(-?\\d+) (\\d+)x(\\d+)").matcher(screen);
        if (!m.find()) throw new AssertionError("no widget " + label + " in\n" + screen);
        int x = Integer.parseInt(m.group(1)) + Integer.parseInt(m.group(3)) / 2;
        int y = Integer.parseInt(m.group(2)) + Integer.parseInt(m.group(4)) / 2;
        return Launcher.exec("click " + x + " " + y);
    }

    /** A static field of a class as the running game sees it. */
    public static Object get(String className, String field) throws Exception {
        var f = Launcher.gameClass(className).getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    /** Sets a static field as the running game sees it (tests begin behind checks this way). */
    public static void set(String className, String field, Object value) throws Exception {
        var f = Launcher.gameClass(className).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * Begins behind the licence check: sets License's state as an active, server-verified licence.
     * Test code only; nothing in the client or the stand-ins can do this.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void licensed() throws Exception {
        Class status = Launcher.gameClass("com.tornevan.hud.License$LicenseStatus");
        set("com.tornevan.hud.License", "status", Enum.valueOf(status, "ACTIVE"));
        set("com.tornevan.hud.License", "serverVerified", true);
    }

    /** Calls a static method, found by its name and argument count, as the running game sees it. */
    public static Object call(String className, String method, Object... args) throws Exception {
        for (var m : Launcher.gameClass(className).getDeclaredMethods()) {
            if (!m.getName().equals(method) || m.getParameterCount() != args.length) continue;
            m.setAccessible(true);
            return m.invoke(null, args);
        }
        throw new NoSuchMethodException(className + "." + method);
    }
}
