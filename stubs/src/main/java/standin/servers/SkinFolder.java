/*
 * Stand-in support for the Mojang stand-ins (MojangApiServer, SessionServer, AvatarServer): the
 * folder of skins <data>/skins/<Name>.png, where the file name is the player's name. A player's
 * UUID is derived from the name the way offline-mode Minecraft does it:
 * UUID.nameUUIDFromBytes("OfflinePlayer:" + Name).
 */
package standin.servers;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.UUID;

final class SkinFolder {
    private final Path dir;

    SkinFolder(Path dataDir) {
        dir = dataDir.resolve("skins");
    }

    /** The skin file of a name, ignoring case (Mojang names are case-insensitive), or null. */
    Path byName(String name) {
        for (Path f : Http.files(dir)) {
            if (Http.extension(f).equals("png") && Http.baseName(f).equalsIgnoreCase(name)) return f;
        }
        return null;
    }

    Path byUuid(UUID id) {
        for (Path f : Http.files(dir)) {
            if (Http.extension(f).equals("png") && uuidOf(Http.baseName(f)).equals(id)) return f;
        }
        return null;
    }

    /** The skin file whose SHA-256 (the texture hash in the skin URL) is {@code hash}, or null. */
    Path byHash(String hash) {
        for (Path f : Http.files(dir)) {
            if (Http.extension(f).equals("png") && hash.equalsIgnoreCase(hashOf(f))) return f;
        }
        return null;
    }

    static String playerName(Path skin) {
        return Http.baseName(skin);
    }

    static UUID uuidOf(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** The UUID without dashes, as the Mojang services write it. */
    static String undashed(UUID id) {
        return id.toString().replace("-", "");
    }

    /** Parses a UUID with or without dashes; null if it is not one. */
    static UUID parseUuid(String s) {
        String hex = s.replace("-", "");
        if (!hex.matches("[0-9a-fA-F]{32}")) return null;
        return new UUID(Long.parseUnsignedLong(hex.substring(0, 16), 16), Long.parseUnsignedLong(hex.substring(16), 16));
    }

    static String hashOf(Path f) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(f)));
        } catch (IOException | NoSuchAlgorithmException e) {
            return "";
        }
    }
}
