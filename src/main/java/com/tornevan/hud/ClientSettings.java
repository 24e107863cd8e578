/*
 * Keeps the client's settings in public static fields and moves them to and from a properties file
 * in the Fabric config directory. load() copies each stored key into its field, and save() writes
 * every persisted field back under the same key. A key that is missing, or a value that fails to
 * parse, leaves the field at the value it already holds, which is the declared default on a fresh
 * start. Some numbers are clamped or wrapped into a fixed range as they are read. resetCore()
 * changes only the in-memory values, so a later save() is needed to write them to the file.
 */
package com.tornevan.hud;

import com.tornevan.TorneVanClient;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Client-only settings, persisted to {@code tornevan.properties} in the Fabric config directory.
 * Fields are public-static and read directly by the rest of the client.
 */
public final class ClientSettings {
	/**
	 * The private constructor stops the class from being instantiated, since all state and
	 * behaviour are static.
	 */
	private ClientSettings() {
	}

	/**
	 * Resolved once, when the class is initialised, so the Fabric loader must already be available
	 * by then; load() and save() both use this one path.
	 */
	private static final Path configFile = FabricLoader.getInstance().getConfigDir().resolve("tornevan.properties");

	/** The default theme preset. */
	public static final int defaultPreset = 2;

	/** Active theme preset. */
	public static int preset = defaultPreset;

	/** The 4 colors of each of the 4 custom-theme slots. */
	public static final int[][] customThemes = {{0x4a9eff, 0x2e7be0, 0x1a5bc0, 0x0a2a5a}, {0xb06bff, 0x8b4be0, 0x6a2fc0, 0x200a4a},
			{0x2ee0c0, 0x1fb8a0, 0x158878, 0x062c26}, {0xff6bb0, 0xe04b90, 0xc02f70, 0x3c0a24}};

	/** See-through mode. */
	public static boolean seeThrough = false;

	/** Frosted-glass blur toggle. */
	public static boolean frostedBlur = true;

	/** The ambient background vs the plain backdrop. */
	public static boolean ambientBackground = true;

	/** Sound cues when a module is switched on or off. */
	public static boolean moduleSound = true;

	/** Master volume (0..1). */
	public static float volume = 0.4f;

	/** The worn cape id ("" = none). */
	public static String cape = "";
	/** The last cape worn. */
	public static String lastCape = "";
	/** Wearing the auction cape. */
	public static boolean auctionCape = false;
	/** Show the cape icon beside name tags. */
	public static boolean nametagIcon = true;

	/** Fake-name toggle. */
	public static boolean fakeName = false;
	/** The name used by the fake-name option. */
	public static final String fakeNameText = "Player";

	/** The custom skybox. */
	public static boolean skyEnabled = false;
	/**
	 * Read back by load() in its own try block, so a bad stored value sets it to 0 without
	 * affecting the other settings.
	 */
	public static int skyPreset = 0;
	public static boolean skyShootingStars = true;
	public static boolean skyHideClouds = true;

	/** TX minimum bid. */
	public static String txMinimum = "";

	/** Profit HUD. */
	public static boolean profitHud = false;

	/** Show your skin on the Profit HUD. */
	public static boolean profitSkin = true;

	/** Position and size of the Profit HUD. */
	public static float profitX = 0.01F;
	public static float profitY = 0.32F;
	public static float profitScale = 1.0F;

	/** Stats HUD. */
	public static boolean statsHud = false;
	/** PayGuard toggle. */
	public static boolean payGuard = false;
	/** The PayGuard threshold. */
	public static String payGuardAmount = "1m";
	/** Show fps + ping on the stats HUD. */
	public static boolean statsFps = true;
	public static boolean statsPing = true;

	/** Position and size of the stats HUD. */
	public static float statsX = 0.01F;
	public static float statsY = 0.02F;
	public static float statsScale = 1.0F;

	/** The title scene behind the title screen. */
	public static boolean titleScene = false;
	public static int titleTime = 1;
	public static boolean titlePetals = true;
	public static int titlePlace = 0;

	/** Freelook. */
	public static boolean freelookEnabled = true;
	public static boolean freelookToggle = false;
	public static boolean freelookThirdPerson = true;

	public static boolean zoomEnabled = true;
	public static boolean zoomToggle = false;
	/** Zoom amount. */
	public static float zoomAmount = 4.0F;
	/** Scroll to adjust the zoom amount. */
	public static boolean zoomScroll = true;
	/** Smooth the zoom instead of snapping. */
	public static boolean zoomSmooth = true;
	/** Zoom sounds. */
	public static boolean zoomSound = true;

	/** Fullbright. */
	public static boolean fullbright = false;

	/** See-through GUI. */
	public static boolean seeThroughGui = false;

	/** Music feature. */
	public static boolean musicEnabled = false;
	/** The UI font ("" = default). */
	public static String font = "";
	/** The lyrics font ("" = default). */
	public static String lyricsFont = "";
	/** Music HUD and its position and size. */
	public static boolean musicHud = true;
	public static float musicX = 0.5F;
	public static float musicY = 0.02F;
	public static float musicScale = 1.0F;
	/** Headphones toggle. */
	public static boolean headphones = true;
	/** Headphones color. */
	public static int headphonesColor = 0;

//LETHAL CHAT
	public static boolean streamEnabled = false;
	public static boolean streamHud = true;
	/**
	 * Default chat server address, which load() keeps when the file has no streamServer key.
	 */
	public static String streamServer = "wss://chat-server.example/chat";
	public static String streamTwitch = "";
	public static String streamYoutube = "";
	public static String streamTiktok = "";
	public static float streamX = 0.02F;
	public static float streamY = 0.25F;
	public static float streamScale = 1.0F;
	public static int streamLines = 8;

	/** Chat theme. */
	public static int streamTheme = 0;
	/** Chat entrance animation. */
	public static int streamAnim = 2;
	/** Wheel HUD and its position and size. */
	public static boolean wheelHud = true;
	public static float wheelX = 0.5F;
	public static float wheelY = 0.2F;
	public static float wheelScale = 1.0F;

	/** Wheel mode. */
	public static int wheelMode = 0;
	public static String wheelKeyword = "1";
	public static String wheelAmount = "1";

	public static String wheelLabel = "";
	public static int wheelTimer = 0;
	public static String wheelImage = "";

	/** Chat game type. */
	public static int chatGameType = 0;

	/** Show lyrics in the sky. */
	public static boolean skyLyrics = false;

	/** Lyrics display style. */
	public static int lyricsStyle = 1;
	/** Where the lyrics render. */
	public static int lyricsPlacement = 1;
	/** Lyric timing offset. */
	public static int lyricsOffset = 0;
	/** Lyric text color. */
	public static int lyricsColor = 1;
	/** Size of the lyrics (1.0 = normal). */
	public static float lyricsSize = 1.0F;
	/** React to the beat. */
	public static boolean lyricsBeat = true;
	/** When this session started (0 = never started). */
	public static long sessionStart = 0L;

	/** Hide small bids under the given amount. */
	public static boolean hideSmall = false;
	/**
	 * Stored as text under the key hideSmallAmount, not under the field's name, and never parsed
	 * in this class.
	 */
	public static String hideSmallStr = "";

	/** Win streak. */
	public static boolean winStreakOn = false;
	/**
	 * load() catches any exception here, not only NumberFormatException, so an unreadable count
	 * always falls back to 0.
	 */
	public static int winStreak = 0;

	/** Starred shoes. */
	public static String starredShoes = "";

	/** Owned cosmetic ids. */
	public static String cosmetics = "";
	/** The worn sticker id. */
	public static String sticker = "";

	/** The worn figure id. */
	public static String figure = "";

	/** The worn car ride id. */
	public static String car = "";

	/** Share your figure with others. */
	public static boolean figureShare = true;
	/** See other people's figures. */
	public static boolean figureSeeOthers = true;

	/** Put your figure on your shoulder. */
	public static boolean figureShoulder = false;

	/** Not read or written by load/save. */
	public static int reservedInt = 1;

	/** Your skin id. */
	public static String skin = "";

	/** Slim skin flag. */
	public static boolean originalSkinSlim = false;

	/** Crosshair style, color and size. */
	public static int crosshairStyle = 0;
	public static int crosshairColor = 0;
	public static int crosshairSize = 1;

	/**
	 * When read back, sbScale is clamped to 0.5..1.5, sbHue and sbOpacity to 0..1, sbRegion is
	 * wrapped into 0..6 and sbBackground into 0..3.
	 */
	public static float sbScale = 1.0f;
	public static boolean sbRounded = false;
	public static boolean sbHead = false;
	public static boolean sbDonut = false;
	public static int sbRegion = 0;
	public static int sbBackground = 0;
	public static float sbHue = 0.8f;
	public static float sbOpacity = 0.45f;
	/** The page opened last, by name. */
	public static String lastPage = "AUCTION";

	/**
	 * Form values are kept as raw text and are saved and loaded without any check that they hold
	 * numbers.
	 */
	public static String formMinBid = "";
	public static String formQuantity = "1";
	public static String formTimer = "60";
	public static String formWorth = "";
	public static String formNote = "Pay over = I keep";

	/** Reads the persisted settings, if the file exists. */
	public static void load() {
		// With no file, nothing is read and every field keeps its in-memory value, which is the
		// declared default on a fresh start.
		if (!Files.exists(configFile)) return;
		Properties p = new Properties();
		try (BufferedReader reader = Files.newBufferedReader(configFile)) {
			// Properties.load parses the key=value text format; if it fails, the return below
			// skips all assignments, so no field is changed by a partly read file.
			p.load(reader);
		} catch (IOException e) {
			TorneVanClient.LOGGER.warn("Could not read {}", configFile, e);
			return;
		}
		// Only negative presets are rejected; a stored value above the known presets is kept as it
		// is.
		try {
			preset = Integer.parseInt(p.getProperty("preset", Integer.toString(defaultPreset)));
			if (preset < 0) preset = defaultPreset;
		} catch (NumberFormatException e) {
			preset = defaultPreset;
		}

		// Custom theme palettes - 6 hex digits each, comma-joined.
		for (int slot = 0; slot < customThemes.length; slot++) {
			// Each slot is read from the key customTheme0 to customTheme3; an absent or empty
			// value leaves that slot's built-in colours unchanged.
			String raw = p.getProperty("customTheme" + slot, "");
			if (raw == null || raw.isEmpty()) continue;
			String[] parts = raw.split(",");
			// At most four colours per slot are read, and extra entries are ignored; for example
			// "ff0000,00ff00" replaces only the first two colours and keeps the last two.
			for (int i = 0; i < 4 && i < parts.length; i++)
				try {
					// Parsed as hex and masked to 24 bits, so "-1" becomes 0xFFFFFF. An entry that
					// fails to parse keeps that colour's current value while the other entries are
					// still read.
					customThemes[slot][i] = Integer.parseInt(parts[i].trim(), 16) & 0xFFFFFF;
				} catch (NumberFormatException ignored) {
				}
		}
		ClientSettings.seeThrough = Boolean.parseBoolean(p.getProperty("seeThrough", "false"));
		ClientSettings.frostedBlur = Boolean.parseBoolean(p.getProperty("frostedBlur", "true"));
		ClientSettings.ambientBackground = Boolean.parseBoolean(p.getProperty("ambientBackground", "true"));
		ClientSettings.moduleSound = Boolean.parseBoolean(p.getProperty("moduleSound", "true"));
		// These string settings use the field's current value as their default, so a missing key
		// keeps whatever is already in memory.
		ClientSettings.lastPage = p.getProperty("lastPage", lastPage);
		ClientSettings.formMinBid = p.getProperty("formMinBid", formMinBid);
		ClientSettings.formQuantity = p.getProperty("formQuantity", formQuantity);
		ClientSettings.formTimer = p.getProperty("formTimer", formTimer);
		ClientSettings.formWorth = p.getProperty("formWorth", formWorth);
		ClientSettings.formNote = p.getProperty("formNote", formNote);
		ClientSettings.cape = p.getProperty("cape", cape);
		// When no lastCape key is stored, this takes the cape value assigned on the line above, so
		// these two lines must stay in this order.
		ClientSettings.lastCape = p.getProperty("lastCape", cape);
		ClientSettings.auctionCape = Boolean.parseBoolean(p.getProperty("auctionCape", "false"));
		ClientSettings.nametagIcon = Boolean.parseBoolean(p.getProperty("nametagIcon", "true"));
		ClientSettings.fakeName = Boolean.parseBoolean(p.getProperty("fakeName", "false"));
		ClientSettings.skyEnabled = Boolean.parseBoolean(p.getProperty("skyEnabled", "false"));
		try {
			ClientSettings.skyPreset = Integer.parseInt(p.getProperty("skyPreset", "0"));
		} catch (NumberFormatException e) {
			ClientSettings.skyPreset = 0;
		}
		ClientSettings.skyShootingStars = Boolean.parseBoolean(p.getProperty("skyShootingStars", "true"));
		ClientSettings.skyHideClouds = Boolean.parseBoolean(p.getProperty("skyHideClouds", "true"));
		ClientSettings.txMinimum = p.getProperty("txMinimum", "");
		ClientSettings.profitHud = Boolean.parseBoolean(p.getProperty("profitHud", "false"));

		ClientSettings.statsHud = Boolean.parseBoolean(p.getProperty("statsHud", "false"));
		ClientSettings.statsFps = Boolean.parseBoolean(p.getProperty("statsFps", "true"));
		ClientSettings.payGuard = Boolean.parseBoolean(p.getProperty("payGuard", "false"));
		ClientSettings.payGuardAmount = p.getProperty("payGuardAmount", "1m");
		ClientSettings.statsPing = Boolean.parseBoolean(p.getProperty("statsPing", "true"));

		ClientSettings.titleScene = Boolean.parseBoolean(p.getProperty("titleScene", "false"));

		ClientSettings.titlePetals = Boolean.parseBoolean(p.getProperty("titlePetals", "true"));

		ClientSettings.freelookEnabled = Boolean.parseBoolean(p.getProperty("freelookEnabled", "true"));
		ClientSettings.freelookToggle = Boolean.parseBoolean(p.getProperty("freelookToggle", "false"));
		ClientSettings.freelookThirdPerson = Boolean.parseBoolean(p.getProperty("freelookThirdPerson", "true"));
		ClientSettings.zoomEnabled = Boolean.parseBoolean(p.getProperty("zoomEnabled", "true"));
		ClientSettings.zoomToggle = Boolean.parseBoolean(p.getProperty("zoomToggle", "false"));
		ClientSettings.zoomScroll = Boolean.parseBoolean(p.getProperty("zoomScroll", "true"));
		ClientSettings.zoomSmooth = Boolean.parseBoolean(p.getProperty("zoomSmooth", "true"));
		ClientSettings.zoomSound = Boolean.parseBoolean(p.getProperty("zoomSound", "true"));
		ClientSettings.fullbright = Boolean.parseBoolean(p.getProperty("fullbright", "false"));
		ClientSettings.seeThroughGui = Boolean.parseBoolean(p.getProperty("seeThroughGui", "false"));
		ClientSettings.musicEnabled = Boolean.parseBoolean(p.getProperty("musicEnabled", "false"));
		// The UI font is stored under the key uiFont, and save() must use the same key.
		ClientSettings.font = p.getProperty("uiFont", "");
		ClientSettings.lyricsFont = p.getProperty("lyricsFont", "");
		ClientSettings.musicHud = Boolean.parseBoolean(p.getProperty("musicHud", "true"));

		ClientSettings.headphones = Boolean.parseBoolean(p.getProperty("headphones", "true"));

//LETHALCHAT
		ClientSettings.streamEnabled = Boolean.parseBoolean(p.getProperty("streamEnabled", "false"));
		ClientSettings.streamHud = Boolean.parseBoolean(p.getProperty("streamHud", "true"));
		ClientSettings.streamServer = p.getProperty("streamServer", streamServer);
		ClientSettings.streamTwitch = p.getProperty("streamTwitch", "");
		ClientSettings.streamYoutube = p.getProperty("streamYoutube", "");
		ClientSettings.streamTiktok = p.getProperty("streamTiktok", "");
		ClientSettings.skyLyrics = Boolean.parseBoolean(p.getProperty("skyLyrics", "false"));

		ClientSettings.cosmetics = p.getProperty("cosmetics", "");
		ClientSettings.sticker = p.getProperty("sticker", "");
		ClientSettings.figure = p.getProperty("figure", "");
		// The car field is stored under the key carRide, matching save().
		ClientSettings.car = p.getProperty("carRide", "");
		ClientSettings.figureShare = Boolean.parseBoolean(p.getProperty("figureShare", "true"));
		ClientSettings.figureSeeOthers = Boolean.parseBoolean(p.getProperty("figureSeeOthers", "true"));
		ClientSettings.figureShoulder = Boolean.parseBoolean(p.getProperty("figureShoulder", "false"));
		ClientSettings.skin = p.getProperty("skin", "");
		ClientSettings.originalSkinSlim = Boolean.parseBoolean(p.getProperty("originalSkinSlim", "false"));
		try {
			ClientSettings.crosshairStyle = Integer.parseInt(p.getProperty("crosshairStyle", "0"));
			// If crosshairColor fails to parse, crosshairSize is not read and both keep their
			// previous values. If only crosshairSize fails, the new colour has already been
			// assigned.
			ClientSettings.crosshairColor = Integer.parseInt(p.getProperty("crosshairColor", "0"));
			ClientSettings.crosshairSize = Integer.parseInt(p.getProperty("crosshairSize", "1"));
		} catch (NumberFormatException e) {
		}

		ClientSettings.profitSkin = Boolean.parseBoolean(p.getProperty("profitSkin", "true"));
		// The values in this block share one try. The first bad number ends the block, and every
		// later assignment in it is skipped, including the wheel strings and lyricsBeat. For
		// example, a bad profitY keeps the new profitX, but profitY and everything after it keep
		// their prior values.
		try {
			ClientSettings.profitX = Float.parseFloat(p.getProperty("profitX", "0.01"));
			ClientSettings.profitY = Float.parseFloat(p.getProperty("profitY", "0.32"));
			ClientSettings.profitScale = Float.parseFloat(p.getProperty("profitScale", "1.0"));

			ClientSettings.statsX = Float.parseFloat(p.getProperty("statsX", "0.01"));
			ClientSettings.statsY = Float.parseFloat(p.getProperty("statsY", "0.02"));
			ClientSettings.statsScale = Float.parseFloat(p.getProperty("statsScale", "1.0"));

			ClientSettings.titleTime = Integer.parseInt(p.getProperty("titleTime", "1"));
			ClientSettings.titlePlace = Integer.parseInt(p.getProperty("titlePlace", "0"));
			ClientSettings.zoomAmount = Float.parseFloat(p.getProperty("zoomAmount", "4.0"));
			ClientSettings.musicX = Float.parseFloat(p.getProperty("musicX", "0.5"));
			ClientSettings.musicY = Float.parseFloat(p.getProperty("musicY", "0.02"));
			ClientSettings.musicScale = Float.parseFloat(p.getProperty("musicScale", "1.0"));

			ClientSettings.streamX = Float.parseFloat(p.getProperty("streamX", "0.02"));
			ClientSettings.streamY = Float.parseFloat(p.getProperty("streamY", "0.25"));
			ClientSettings.streamScale = Float.parseFloat(p.getProperty("streamScale", "1.0"));
			ClientSettings.streamLines = Integer.parseInt(p.getProperty("streamLines", "8"));
			ClientSettings.streamTheme = Integer.parseInt(p.getProperty("streamTheme", "0"));
			ClientSettings.streamAnim = Integer.parseInt(p.getProperty("streamAnim", "2"));

			ClientSettings.wheelHud = Boolean.parseBoolean(p.getProperty("wheelHud", "true"));
			// Positions and scales are read with no range check, unlike the sb values further
			// down.
			ClientSettings.wheelX = Float.parseFloat(p.getProperty("wheelX", "0.5"));
			ClientSettings.wheelY = Float.parseFloat(p.getProperty("wheelY", "0.2"));
			ClientSettings.wheelScale = Float.parseFloat(p.getProperty("wheelScale", "1.0"));
			ClientSettings.wheelMode = Integer.parseInt(p.getProperty("wheelMode", "0"));
			ClientSettings.wheelKeyword = p.getProperty("wheelKeyword", "1");
			ClientSettings.wheelAmount = p.getProperty("wheelAmount", "1");
			ClientSettings.wheelLabel = p.getProperty("wheelLabel", "");

			ClientSettings.wheelTimer = Integer.parseInt(p.getProperty("wheelTimer", "0"));
			ClientSettings.wheelImage = p.getProperty("wheelImage", "");

			ClientSettings.chatGameType = Integer.parseInt(p.getProperty("chatGameType", "0"));

			ClientSettings.headphonesColor = Integer.parseInt(p.getProperty("headphonesColor", "0"));
			ClientSettings.lyricsStyle = Integer.parseInt(p.getProperty("lyricsStyle", "1"));
			ClientSettings.lyricsPlacement = Integer.parseInt(p.getProperty("lyricsPlacement", "1"));
			ClientSettings.lyricsOffset = Integer.parseInt(p.getProperty("lyricsOffset", "0"));
			ClientSettings.lyricsColor = Integer.parseInt(p.getProperty("lyricsColor", "1"));
			ClientSettings.lyricsSize = Float.parseFloat(p.getProperty("lyricsSize", "1.0"));
			ClientSettings.lyricsBeat = Boolean.parseBoolean(p.getProperty("lyricsBeat", "true"));
			// Read as a long to match Long.toString in save(); the value 0 means no session has
			// started.
			ClientSettings.sessionStart = Long.parseLong(p.getProperty("sessionStart", "0"));
		} catch (NumberFormatException e) {
		}
		ClientSettings.hideSmall = Boolean.parseBoolean(p.getProperty("hideSmall", "false"));
		ClientSettings.hideSmallStr = p.getProperty("hideSmallAmount", "");
		ClientSettings.winStreakOn = Boolean.parseBoolean(p.getProperty("winStreakOn", "false"));
		try {
			ClientSettings.winStreak = Integer.parseInt(p.getProperty("winStreak", "0"));
		} catch (Exception ex) {
			ClientSettings.winStreak = 0;
		}
		ClientSettings.starredShoes = p.getProperty("starredShoes", "");

		// getProperty without a default returns null for a missing key, and parseFloatOr turns
		// that null into the fallback before the clamp. For example, a stored 2.0 becomes 1.5.
		ClientSettings.sbScale = clamp(parseFloatOr(p.getProperty("sbScale"), 1f), 0.5f, 1.5f);
		ClientSettings.sbRounded = Boolean.parseBoolean(p.getProperty("sbRounded", "false"));
		ClientSettings.sbHead = Boolean.parseBoolean(p.getProperty("sbHead", "false"));
		ClientSettings.sbDonut = Boolean.parseBoolean(p.getProperty("sbDonut", "false"));
		// The float is truncated toward zero and then wrapped with floorMod, so "2.9" gives 2, "9"
		// gives 2 and "-1" gives 6. The result is always within 0..6.
		ClientSettings.sbRegion = Math.floorMod((int) parseFloatOr(p.getProperty("sbRegion"), 0f), 7);
		// The same truncate-and-wrap applies with 4 choices, so a stored 5 becomes 1.
		ClientSettings.sbBackground = Math.floorMod((int) parseFloatOr(p.getProperty("sbBackground"), 0f), 4);
		// Hue and opacity are both kept within 0..1; for example, a stored 1.3 becomes 1.0 and
		// -0.1 becomes 0.0.
		ClientSettings.sbHue = clamp(parseFloatOr(p.getProperty("sbHue"), 0.8f), 0f, 1f);
		ClientSettings.sbOpacity = clamp(parseFloatOr(p.getProperty("sbOpacity"), 0.45f), 0f, 1f);

		try {
			// The value is clamped to 0..1, so "1.7" becomes 1.0 and "-0.2" becomes 0.0.
			ClientSettings.volume = Math
					.max(0f, Math.min(1f, Float.parseFloat(p.getProperty("volume", "0.4"))));
		} catch (NumberFormatException e) {
			ClientSettings.volume = 0.4f; // a bad saved value falls back to the default
		}
	}

	/** Persist the settings. */
	public static void save() {
		Properties p = new Properties();
		// The whole file is rebuilt from the current fields each time, so any key this method does
		// not set is dropped from the file on the next save.
		p.setProperty("preset", Integer.toString(preset));
		for (int slot = 0; slot < customThemes.length; slot++) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < 4; i++) {
				if (i > 0) sb.append(',');
				// Each colour is written as six lowercase, zero-padded hex digits; for example,
				// 0x0a2a5a becomes "0a2a5a", which load() parses back with radix 16.
				sb.append(String.format("%06x", customThemes[slot][i] & 0xFFFFFF));
			}
			// Written as four comma-separated colours per slot, the same format load() splits on
			// commas. This assumes every slot row holds at least four entries.
			p.setProperty("customTheme" + slot, sb.toString());
		}
		p.setProperty("seeThrough", Boolean.toString(seeThrough));
		p.setProperty("frostedBlur", Boolean.toString(frostedBlur));
		p.setProperty("ambientBackground", Boolean.toString(ambientBackground));
		p.setProperty("moduleSound", Boolean.toString(moduleSound));
		p.setProperty("lastPage", lastPage);
		p.setProperty("formMinBid", formMinBid);
		p.setProperty("formQuantity", formQuantity);
		p.setProperty("formTimer", formTimer);
		p.setProperty("formWorth", formWorth);
		p.setProperty("formNote", formNote);
		p.setProperty("cape", cape);
		p.setProperty("lastCape", lastCape);
		p.setProperty("auctionCape", Boolean.toString(auctionCape));
		p.setProperty("nametagIcon", Boolean.toString(nametagIcon));
		p.setProperty("fakeName", Boolean.toString(fakeName));
		p.setProperty("skyEnabled", Boolean.toString(skyEnabled));
		p.setProperty("skyPreset", Integer.toString(skyPreset));
		p.setProperty("skyShootingStars", Boolean.toString(skyShootingStars));
		p.setProperty("skyHideClouds", Boolean.toString(skyHideClouds));
		p.setProperty("txMinimum", txMinimum);
		p.setProperty("profitHud", Boolean.toString(profitHud));

		p.setProperty("cosmetics", cosmetics);
		p.setProperty("sticker", sticker);
		p.setProperty("figure", figure);
		p.setProperty("carRide", car);
		p.setProperty("figureShare", Boolean.toString(figureShare));
		p.setProperty("figureSeeOthers", Boolean.toString(figureSeeOthers));
		p.setProperty("figureShoulder", Boolean.toString(figureShoulder));
		p.setProperty("skin", skin);
		p.setProperty("originalSkinSlim", Boolean.toString(originalSkinSlim));
		p.setProperty("crosshairStyle", Integer.toString(crosshairStyle));
		p.setProperty("crosshairColor", Integer.toString(crosshairColor));
		p.setProperty("crosshairSize", Integer.toString(crosshairSize));

		p.setProperty("profitSkin", Boolean.toString(profitSkin));

		p.setProperty("profitX", Float.toString(profitX));
		p.setProperty("profitY", Float.toString(profitY));
		p.setProperty("profitScale", Float.toString(profitScale));
		p.setProperty("statsHud", Boolean.toString(statsHud));
		p.setProperty("statsFps", Boolean.toString(statsFps));
		p.setProperty("payGuard", Boolean.toString(payGuard));
		p.setProperty("payGuardAmount", payGuardAmount);
		p.setProperty("statsPing", Boolean.toString(statsPing));
		p.setProperty("statsX", Float.toString(statsX));
		p.setProperty("statsY", Float.toString(statsY));
		p.setProperty("statsScale", Float.toString(statsScale));

		p.setProperty("titleScene", Boolean.toString(titleScene));
		p.setProperty("titleTime", Integer.toString(titleTime));
		p.setProperty("titlePetals", Boolean.toString(titlePetals));
		p.setProperty("titlePlace", Integer.toString(titlePlace));

		p.setProperty("freelookEnabled", Boolean.toString(freelookEnabled));
		p.setProperty("freelookToggle", Boolean.toString(freelookToggle));
		p.setProperty("freelookThirdPerson", Boolean.toString(freelookThirdPerson));

		p.setProperty("zoomEnabled", Boolean.toString(zoomEnabled));
		p.setProperty("zoomToggle", Boolean.toString(zoomToggle));
		p.setProperty("zoomAmount", Float.toString(zoomAmount));
		p.setProperty("zoomScroll", Boolean.toString(zoomScroll));
		p.setProperty("zoomSmooth", Boolean.toString(zoomSmooth));
		p.setProperty("zoomSound", Boolean.toString(zoomSound));

		p.setProperty("fullbright", Boolean.toString(fullbright));
		p.setProperty("seeThroughGui", Boolean.toString(seeThroughGui));
		p.setProperty("musicEnabled", Boolean.toString(musicEnabled));
		// The key names here must match the ones load() reads, including the renamed keys uiFont,
		// carRide and hideSmallAmount.
		p.setProperty("uiFont", font);
		p.setProperty("lyricsFont", lyricsFont);
		p.setProperty("musicHud", Boolean.toString(musicHud));
		p.setProperty("musicX", Float.toString(musicX));
		p.setProperty("musicY", Float.toString(musicY));
		p.setProperty("musicScale", Float.toString(musicScale));

		p.setProperty("streamEnabled", Boolean.toString(streamEnabled));
		p.setProperty("streamHud", Boolean.toString(streamHud));
		p.setProperty("streamServer", streamServer);
		p.setProperty("streamTwitch", streamTwitch);
		p.setProperty("streamYoutube", streamYoutube);
		p.setProperty("streamTiktok", streamTiktok);
		p.setProperty("streamX", Float.toString(streamX));
		p.setProperty("streamY", Float.toString(streamY));
		p.setProperty("streamScale", Float.toString(streamScale));
		p.setProperty("streamLines", Integer.toString(streamLines));
		p.setProperty("streamTheme", Integer.toString(streamTheme));
		p.setProperty("streamAnim", Integer.toString(streamAnim));

		p.setProperty("wheelHud", Boolean.toString(wheelHud));
		p.setProperty("wheelX", Float.toString(wheelX));
		p.setProperty("wheelY", Float.toString(wheelY));
		p.setProperty("wheelScale", Float.toString(wheelScale));
		p.setProperty("wheelMode", Integer.toString(wheelMode));
		p.setProperty("wheelKeyword", wheelKeyword);
		p.setProperty("wheelAmount", wheelAmount);
		p.setProperty("wheelLabel", wheelLabel);
		p.setProperty("wheelTimer", Integer.toString(wheelTimer));
		p.setProperty("wheelImage", wheelImage);

		p.setProperty("chatGameType", Integer.toString(chatGameType));

		p.setProperty("headphones", Boolean.toString(headphones));
		p.setProperty("headphonesColor", Integer.toString(headphonesColor));
		p.setProperty("skyLyrics", Boolean.toString(skyLyrics));
		p.setProperty("lyricsStyle", Integer.toString(lyricsStyle));
		p.setProperty("lyricsPlacement", Integer.toString(lyricsPlacement));
		p.setProperty("lyricsOffset", Integer.toString(lyricsOffset));
		p.setProperty("lyricsColor", Integer.toString(lyricsColor));
		p.setProperty("lyricsSize", Float.toString(lyricsSize));
		p.setProperty("lyricsBeat", Boolean.toString(lyricsBeat));
		p.setProperty("sessionStart", Long.toString(sessionStart));
		p.setProperty("hideSmall", Boolean.toString(hideSmall));
		p.setProperty("hideSmallAmount", hideSmallStr);
		p.setProperty("winStreakOn", Boolean.toString(winStreakOn));
		p.setProperty("winStreak", Integer.toString(winStreak));
		p.setProperty("starredShoes", starredShoes);

		p.setProperty("sbScale", Float.toString(sbScale));
		p.setProperty("sbRounded", Boolean.toString(sbRounded));
		p.setProperty("sbHead", Boolean.toString(sbHead));
		p.setProperty("sbDonut", Boolean.toString(sbDonut));
		p.setProperty("sbRegion", Integer.toString(sbRegion));
		p.setProperty("sbBackground", Integer.toString(sbBackground));
		p.setProperty("sbHue", Float.toString(sbHue));
		p.setProperty("sbOpacity", Float.toString(sbOpacity));
		// Written as a float, which load() clamps back into 0..1 when it is read.
		p.setProperty("volume", Float.toString(volume));
		try {
			// Creates the config directory first, in case it does not exist yet, so the writer
			// below does not fail on a missing parent.
			Files.createDirectories(configFile.getParent());
			try (BufferedWriter writer = Files.newBufferedWriter(configFile)) {
				// Properties.store escapes special characters and writes the given header line and
				// a timestamp comment before the entries. Entry order follows the hashtable, not
				// the order of the setProperty calls.
				p.store(writer, "Lethal Client settings");
			}
		} catch (IOException e) {
			// A write failure is only logged; the in-memory settings stay as they are and no
			// exception reaches the caller.
			TorneVanClient.LOGGER.warn("Could not save {}", configFile, e);
		}
	}

	/** Resets the theme preset and the see-through, frosted-blur and ambient-background toggles to their defaults. */
	public static void resetCore() {
		// Only these four fields are reset; custom theme colours and all other settings keep their
		// current values.
		preset = defaultPreset;
		seeThrough = false;
		frostedBlur = true;
		ambientBackground = true;
	}

	// Parses a float, falling back to the given default when the text is missing or unparseable.
	private static float parseFloatOr(String text, float ifInvalid) {
		try {
			// Handles both a missing key (null) and text that does not parse, so callers get a
			// float in either case.
			return text == null ? ifInvalid : Float.parseFloat(text);
		} catch (NumberFormatException ex) {
			return ifInvalid;
		}
	}

	/** Keeps a value inside an allowed range. */
	private static float clamp(float value, float min, float max) {
		// The upper bound is applied first and then the lower one; for example, clamp(2.0, 0.5,
		// 1.5) returns 1.5 and clamp(0.2, 0.5, 1.5) returns 0.5.
		return Math.max(min, Math.min(max, value));
	}

}
