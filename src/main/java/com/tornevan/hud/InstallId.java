/*
 * Gives each install a stable identifier that is kept in a text file in the Fabric config
 * directory. getInstallId loads the identifier once and caches it in memory. If the file is
 * missing, empty or unreadable, a new id is made from a random UUID and written back.
 */
package com.tornevan.hud;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;

final class InstallId {
	private static final Path installFile = FabricLoader.getInstance().getConfigDir().resolve("tornevan-install.txt");

	private static String cachedId;

	private InstallId() {
	}

	/**
	 * Synchronized so that concurrent first calls create and save only one id.
	 */
	static synchronized String getInstallId() {
		if (cachedId == null) {
			cachedId = loadOrCreateId();
		}
		return cachedId;
	}

	private static String loadOrCreateId() {
		try {
			if (Files.exists(installFile)) {
				String saved = Files.readString(installFile).trim();
				// A saved id is returned trimmed and otherwise exactly as stored; it is not
				// checked for format.
				if (!saved.isEmpty()) return saved;
			}
		} catch (IOException ignored) {
		}
		// The random UUID is hashed and the 64-character hex digest is cut to 32 characters, so
		// every newly made id is 32 lowercase hex characters.
		String id = sha256Hex("tornevan|" + UUID.randomUUID()).substring(0, 32);
		try {
			Files.createDirectories(installFile.getParent());
			Files.writeString(installFile, id);
		} catch (IOException ignored) {
			// If the file cannot be saved, the id is still cached for this session.
		}
		return id;
	}

	private static String sha256Hex(String value) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			// SHA-256 is required on every Java platform, so this branch is not expected to run.
			throw new IllegalStateException(e);
		}
	}
}
