/*
 * Appends one line per call to music-debug.txt in a lethal-music folder under the loader's config
 * directory, prefixed with the local time to the second. Each call resolves and creates the folder
 * and reopens the file, and any failure is swallowed so logging never throws to its caller.
 */
package com.tornevan.hud;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalTime;

import net.fabricmc.loader.api.FabricLoader;

// Tiny file logger: appends timestamped lines to config/lethal-music/music-debug.txt.
final class DebugLog {
  private DebugLog() {}

  static void log(String msg) {
    try {
      Path dir = FabricLoader.getInstance().getConfigDir().resolve("lethal-music");
      Files.createDirectories(dir);
      String line = LocalTime.now().withNano(0) + "  " + msg + System.lineSeparator();
      Files.write(dir.resolve("music-debug.txt"),
          line.getBytes(StandardCharsets.UTF_8),
          StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    } catch (Exception ignored) {
    }
  }
}
