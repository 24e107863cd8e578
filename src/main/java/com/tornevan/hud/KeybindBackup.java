/*
 * Mirrors every key mapping's saved value into a properties file and, when options.txt appears to
 * have lost its controls, writes those values back on the first client tick. checkNeedsRestore
 * must run before that tick, since only it can set needsRestore, from a raw read of options.txt.
 * After the first tick the bindings are snapshotted every 40 ticks, and the file is rewritten only
 * when the snapshot differs.
 */
package com.tornevan.hud;

import com.tornevan.TorneVanClient;
import com.mojang.blaze3d.platform.InputConstants;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

/**
 * Keeps a copy of every keybind in config/tornevan-keys.properties.
 * If options.txt lost the controls, the first tick puts them back from
 * that copy.
 */
public final class KeybindBackup {

    /**
     * Maps each KeyMapping name to its saveString value.
     */
    private static final Path KEYS_FILE = FabricLoader.getInstance().getConfigDir().resolve("tornevan-keys.properties");

    // Lethal Client's own open key. If options.txt exists without it,
    // the controls in that file were reset.
    private static final String KEY_MARKER = "key_key.tornevan.open:";

    private static boolean initialized;
    private static int tickCounter;

    /**
     * Reads options.txt straight off disk and notes whether the open key is
     * missing from it.
     */
    public static void checkNeedsRestore() {
        try {
            Path file = FabricLoader.getInstance().getGameDir().resolve("options.txt");
            // A missing options.txt counts as a fresh install rather than a reset, so nothing is
            // restored; a read error gives the same result.
            needsRestore = Files.exists(file) && !Files.readString(file, StandardCharsets.UTF_8).contains(KEY_MARKER);
        } catch (IOException e) {
            needsRestore = false;
        }
    }

    private KeybindBackup() {
    }

    public static void onClientTick(Minecraft client) {
        if (!initialized) {
            initialized = true;
            // Restore runs first, so the snapshot and backup written right after hold the restored
            // values.
            restoreKeybinds(client);
            lastSnapshot = snapshotKeybinds(client);
            // On a first run, when there was nothing to restore, this write also creates the
            // backup file.
            writeBackup(lastSnapshot);
            return;
        }
        // Keybinds don't change often - check every 40 ticks
        if (++tickCounter % 40 != 0) {
            return;
        }
        // Fresh snapshot, compared against the one last written.
        Map<String, String> now = snapshotKeybinds(client);
        // Equal maps mean no binding changed, so the file isn't rewritten.
        if (now.equals(lastSnapshot)) {
            return;
        }
        lastSnapshot = now;
        writeBackup(now);
    }

    private static void restoreKeybinds(Minecraft client) {
        Map<String, String> backup = readBackup();
        // An empty backup, from a missing or unreadable file, leaves nothing to restore.
        if (backup.isEmpty())
            return;
        if (!needsRestore)
            return;

        int restored = 0;
        for (KeyMapping key : client.options.keyMappings) {
            String value = backup.get(key.getName());
            // Skips mappings absent from the backup and ones that already match it.
            if (value == null || value.equals(key.saveString()))
                continue;
            try {
                // getKey may throw for names it can't parse; such entries are skipped and the rest
                // still restore.
                key.setKey(InputConstants.getKey(value));
                restored++;
            } catch (Exception ignored) {
            }
        }
        // Rebuilds the key lookup so the changed bindings take effect at once, then persists them
        // to options.txt.
        KeyMapping.resetMapping();
        client.options.save();
        TorneVanClient.LOGGER.info("Put back {} keybinds that were reset", restored);
    }

    private static Map<String, String> snapshotKeybinds(Minecraft client) {
        HashMap<String, String> map = new HashMap<String, String>();
        for (KeyMapping key : client.options.keyMappings) {
            // saveString produces the same form that restoreKeybinds feeds back to
            // InputConstants.getKey.
            map.put(key.getName(), key.saveString());
        }
        return map;
    }

    private static Map<String, String> readBackup() {
        HashMap<String, String> map = new HashMap<String, String>();
        if (!Files.exists(KEYS_FILE))
            return map;

        Properties p = new Properties();
        try (BufferedReader r = Files.newBufferedReader(KEYS_FILE)) {
            p.load(r);
        } catch (IOException e) {
            return map;
        }
        for (String name : p.stringPropertyNames()) {
            map.put(name, p.getProperty(name));
        }
        return map;
    }

    private static void writeBackup(Map<String, String> map) {
        Properties p = new Properties();
        p.putAll(map);
        try {
            // Creates the config folder if it is missing before writing.
            Files.createDirectories(KEYS_FILE.getParent());
            try (BufferedWriter w = Files.newBufferedWriter(KEYS_FILE)) {
                p.store(w, "Lethal Client keybind backup");
            }
        } catch (IOException e) {
            TorneVanClient.LOGGER.warn("Could not save the keybind backup", e);
        }
    }

    // The bindings as of the last time we wrote the file.
    private static Map<String, String> lastSnapshot = new HashMap<>();

    // True when options.txt existed at launch without the open GUI keybind. Decides whether
    // restoreKeybinds() puts the backup back.
    private static boolean needsRestore = false;

}
