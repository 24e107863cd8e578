/*
 * Derives the theme accent from the configured preset through MainMenuScreen.presetColor, and
 * gives opaque, darkened and lightened variants using ColorUtil.blendColors.
 */
package com.tornevan.hud;

/**
 * Theme colours shared across the client's screens and HUDs.
 */
public final class AccentColors {
    static final int BASE_ACCENT = 0xFFE000FD;

    /** The accent used when no accent preset is configured. */
    static final int FALLBACK_ACCENT = 0xFFA611FB;

    private AccentColors() {
    }

    /** The accent colour of the configured {@link ClientSettings#preset}, made fully opaque. */
    public static int accentColor() {
        // OR-ing 0xFF000000 forces full alpha, whatever the preset colour carries.
        return 0xFF000000 | MainMenuScreen.presetColor(ClientSettings.preset, 0);
    }

    /** The preset accent, or {@link #FALLBACK_ACCENT} when no preset is set. */
    public static int accentOrFallback() {
        // A negative preset means none is set; accentColor itself does not make this check.
        return ClientSettings.preset >= 0 ? accentColor() : FALLBACK_ACCENT;
    }

    /** The accent blended towards black. */
    public static int shadedAccent() {
        return ColorUtil.blendColors(accentColor(), 0xFF000000, 0.55F);
    }

    /** The accent blended towards white. */
    public static int lightAccent() {
        return ColorUtil.blendColors(accentColor(), 0xFFFFFFFF, 0.65F);
    }
}
