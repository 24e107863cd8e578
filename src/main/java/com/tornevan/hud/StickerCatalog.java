/*
 * Holds a fixed, ordered list of stickers and converts between a sticker's settings key, its
 * position in the list and the "sticker:N" token in a player's cosmetics string. The equipped
 * sticker is stored by key in ClientSettings. getSelectedToken turns that key into the index token
 * and parseCosmetics turns such a token back into a Sticker, so both ends depend on the same list
 * order. toggle equips or removes a sticker and saves the setting.
 */
package com.tornevan.hud;

import java.time.LocalDate;
import java.util.List;

/**
 * Catalog of stickers a player can equip, each drawn as a font glyph, plus
 * helpers for the equipped one.
 */
public final class StickerCatalog {

    /** One sticker: its settings key, display label, glyph and season flag. */
    public static final class Sticker {
        private final String key;
        private final String label;
        private final String glyph;
        private final boolean seasonal; // limited to its season (see isAvailable)

        Sticker(String key, String label, String glyph, boolean seasonal) {
            this.key = key;
            this.label = label;
            this.glyph = glyph;
            this.seasonal = seasonal;
        }

        public String getKey() {
            return key;
        }

        public String getLabel() {
            return label;
        }

        public String getGlyph() {
            return glyph;
        }

        public boolean isSeasonal() {
            return seasonal;
        }
    }

    // Glyphs are consecutive private-use characters, one per sticker, in order.
    public static final List<Sticker> STICKERS = List.of(
            new Sticker("halloween", "Halloween", "\uE020", false),
            new Sticker("xmas", "Christmas Tree", "\uE021", false),
            new Sticker("pumpkin", "Pumpkin", "\uE022", false),
            new Sticker("heart", "Heart", "\uE023", false),
            new Sticker("sixseven", "67", "\uE024", false),
            new Sticker("star", "Star", "\uE025", false),
            new Sticker("skull", "Skull", "\uE026", false),
            new Sticker("fire", "Fire", "\uE027", false),
            new Sticker("diamond", "Diamond", "\uE028", false));

    private StickerCatalog() {}

    // ---- Equipped-state helpers (settings live in ClientSettings) ------------

    public static Sticker findById(String id) {
        // A null or empty id means nothing is equipped, so the result is null.
        if (id == null || id.isEmpty()) {
            return null;
        }
        for (Sticker s : STICKERS) {
            if (s.key.equals(id)) {
                return s;
            }
        }
        return null;
    }

    public static Sticker byIndex(int i) {
        // Out-of-range indices, including negative ones, give null instead of throwing.
        return (i >= 0 && i < STICKERS.size()) ? STICKERS.get(i) : null;
    }

    /** Index of the sticker with this settings key, or -1. */
    public static int indexOf(String id) {
        // A null id matches no key and gives -1.
        for (int i = 0; i < STICKERS.size(); i++) {
            if (STICKERS.get(i).key.equals(id)) {
                return i;
            }
        }
        return -1;
    }

    public static Sticker getSelected() {
        return findById(ClientSettings.sticker);
    }

    public static String getSelectedToken() {
        int i = indexOf(ClientSettings.sticker);
        // Example: the key star sits at index 5 and gives "sticker:5"; an unknown or empty key
        // gives an empty string.
        return i < 0 ? "" : "sticker:" + i;
    }

    /** Parses the sticker out of a player's cosmetics string ("sticker:IDX"). */
    public static Sticker parseCosmetics(String cos) {
        if (cos == null || cos.isEmpty()) {
            return null;
        }
        // Only the first part starting with "sticker:" counts, and parts are not trimmed, so a
        // leading space hides a token. Example: "hat:2,sticker:3" returns the heart.
        for (String part : cos.split(",")) {
            if (!part.startsWith("sticker:")) {
                continue;
            }
            try {
                return byIndex(Integer.parseInt(part.substring("sticker:".length())));
            } catch (NumberFormatException ignored) {
                // A malformed number ends the search with null instead of checking later parts.
                return null;
            }
        }
        return null;
    }

    /** Whether a sticker should be drawn right now. A seasonal Halloween sticker
     *  is only shown from October to 7 November; everything else always is. */
    public static boolean isAvailable(Sticker s) {
        // Every entry in STICKERS has seasonal set to false, so this returns true for all of them.
        if (s == null || !s.seasonal) {
            return true;
        }
        LocalDate d = LocalDate.now();
        if (s.key.equals("halloween")) {
            return d.getMonthValue() == 10 || (d.getMonthValue() == 11 && d.getDayOfMonth() <= 7);
        }
        return true;
    }

    /** Toggles a sticker in the equipped slot (click again to take it off). */
    public static void toggle(String id) {
        // Choosing the key that is already equipped clears it; id must not be null, because equals
        // is called on it.
        ClientSettings.sticker = id.equals(ClientSettings.sticker) ? "" : id;
        ClientSettings.save();
    }
}
