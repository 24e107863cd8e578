/*
 * Draws procedural animated cape textures for six named presets. getCapeTexture strips the prefix,
 * rejects unknown IDs, and creates and registers one DynamicTexture per preset on first request.
 * It then redraws and uploads that texture when at least 50 ms have passed since the preset's last
 * frame. renderFrame maps each pixel to shading coordinates and calls the preset's colour
 * function, which builds opaque 0xRRGGBB pixels from sines, a sine-based hash, blends and an HSV
 * conversion. The texture and frame-time maps are plain HashMaps with no locking.
 */
package com.tornevan.hud;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

/**
 * Animated cape generator. Each preset is a small procedural shader rendered straight into a
 * {@link DynamicTexture}, re-rendered at most every 50 ms. The preset ID is stored prefixed with
 * {@link #PREFIX} so an animated cape can be told apart from other cape values.
 */
public final class AnimatedCapes {

    private AnimatedCapes() {
    }

    public static final String PREFIX = "anim:";

    // ==== Texture geometry ====
    public static final int TEXTURE_WIDTH = 128;
    public static final int TEXTURE_HEIGHT = 64;

    /** True if the cape value carries the animated-cape prefix. */
    public static boolean isAnimated(String cape) {
        // A null value counts as not animated.
        return cape != null && cape.startsWith(PREFIX);
    }

    /**
     * Renders (lazily creating + registering) one animated preset and returns its texture location.
     * Returns null for an unknown key, and while CapeGate keeps the animated-cape path shut.
     */
    public static Identifier getCapeTexture(String cape) {
        if (!CapeGate.isActive()) {
            return null;
        }
        // Accepts either the prefixed stored value or a bare ID, so "anim:storm" and "storm"
        // resolve to the same texture.
        String id = isAnimated(cape) ? cape.substring(PREFIX.length()) : cape;
        // Checked before any texture is created, so an unknown ID never registers one.
        if (PRESETS.stream().noneMatch(preset -> preset.getId().equals(id))) {
            return null;
        }

        // Rebuilt on each call, but always the same for a given ID, so it matches the location the
        // texture was registered under.
        Identifier location = Identifier.fromNamespaceAndPath("tornevan", "animated_capes/" + id);
        DynamicTexture texture = textures.get(id);
        if (texture == null) {
            // Created once per preset and kept in the map from then on.
            texture = new DynamicTexture(() -> "Lethal Client cape " + id, TEXTURE_WIDTH, TEXTURE_HEIGHT, true);
            Minecraft.getInstance().getTextureManager().register(location, texture);
            textures.put(id, texture);
        }
        // Re-render and upload at most every 50 ms per preset.
        long now = System.currentTimeMillis();
        // A preset that has never been drawn defaults to time 0, so its first request always
        // renders. With a last frame at 1000 ms, a call at 1040 ms reuses the old pixels and one
        // at 1050 ms redraws.
        if (now - lastFrameTimes.getOrDefault(id, 0L) >= 50L) {
            lastFrameTimes.put(id, now);
            // Time is taken modulo 1,000,000 ms and converted to seconds, so t runs from 0 to
            // under 1000 and then restarts at 0, which keeps the float small enough for sub-second
            // steps.
            renderFrame(texture.getPixels(), id, (now % 1_000_000L) / 1000.0f);
            // Pushes the newly drawn pixels to the GPU; without it, the registered texture keeps
            // showing the previous frame.
            texture.upload();
        }
        return location;
    }

    /**
     * Both maps are keyed by bare preset ID and hold at most one entry per preset, since unknown
     * IDs return early.
     */
    private static final Map<String, DynamicTexture> textures = new HashMap<>();
    private static final Map<String, Long> lastFrameTimes = new HashMap<>();

    // ==== Presets ====

    public static final List<AnimatedCape> PRESETS = List.of(
            new AnimatedCape("aurora", "Aurora"),
            new AnimatedCape("inferno", "Inferno"),
            new AnimatedCape("galaxy", "Galaxy"),
            new AnimatedCape("rainbow", "Rainbow"),
            new AnimatedCape("matrix", "Matrix"),
            new AnimatedCape("storm", "Storm")
    );

    /**
     * Pairs the ID used in stored values and texture paths with the name shown to users.
     */
    public static final class AnimatedCape {
        private final String id;
        private final String name;

        AnimatedCape(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public String getId() {
            return id;
        }

        public String getDisplayName() {
            return name;
        }

        /** Stored value - the ID with the animated-cape prefix. */
        public String getPrefixedId() {
            return PREFIX + id;
        }
    }

    // ==== Frame renderer ====

    private static void renderFrame(NativeImage img, String id, float t) {
        // Covers the whole 128 by 64 image every frame, including areas outside the shading range,
        // and forces the alpha byte to opaque on every pixel.
        for (int y = 0; y < TEXTURE_HEIGHT; y++) {
            for (int x = 0; x < TEXTURE_WIDTH; x++) {
                // u/v for shading: u restarts at column 24, v starts at row 2.
                float u = x < 23 ? (x - 2) / 20f : (x - 24) / 20f;
                // Row 2 gives v 0 and row 34 gives 1; lower rows go past 1.
                float v = (y - 2) / 32f;
                int c;
                // After the check in getCapeTexture, the only ID that can reach the default branch
                // is "storm".
                switch (id) {
                    case "aurora" -> c = aurora(u, v, t);
                    case "inferno" -> c = inferno(u, v, t);
                    // Also takes pixel coordinates, so each star sits on a fixed pixel instead of
                    // following u and v.
                    case "galaxy" -> c = galaxy(x, y, u, v, t);
                    case "rainbow" -> c = rainbow(u, v, t);
                    case "matrix" -> c = matrix(u, v, t);
                    default -> c = storm(u, v, t);
                }
                img.setPixel(x, y, 0xFF000000 | c);
            }
        }
    }

    // ---- Aurora: green/purple ribbon waves drifting over a deep navy base ----
    private static int aurora(float u, float v, float t) {
        float ripple = (float) Math.sin(v * 7f - t * 1.8f + Math.sin(u * 5f + t * 0.9f) * 1.6f);
        float ribbon = 0.5f + 0.5f * ripple;
        ribbon *= ribbon;                                          // sharpen the bands
        int base = blend(0x050B1E, 0x0B1F3A, v);                   // deep navy -> blue with height
        int glow = blend(0x3DFFA0, 0x8F5BFF, clamp01(v * 1.2f + 0.15f * (float) Math.sin(u * 4f + t)));
        int col = blend(base, glow, ribbon * 0.9f);
        // Dims along u to between 0.85 and 1.0 of full brightness, and the pattern shifts over
        // time.
        float twinkle = 0.85f + 0.15f * (float) Math.sin(u * 20f + t * 3f);
        return darken(col, twinkle);
    }

    // ---- Inferno: rising orange/red/yellow plumes with sparks ----
    private static int inferno(float u, float v, float t) {
        float heat = clamp01(v * 1.15f - 0.10f);                   // hotter toward the bottom
        // Because the product of the two sines lies in -1..1, flame ranges from about 0.1 to 1.0.
        float flame = 0.55f + 0.45f * (float) Math.sin(u * 13f + t * 7f + v * 9f) * (float) Math.sin(u * 7f - t * 5f);
        float intensity = clamp01(heat * (0.75f + 0.5f * flame));
        int col;
        // A three-stop ramp in which each branch rescales its slice of intensity to 0..1;
        // intensity 0.5 gives (0.5 - 0.35) / 0.35 ≈ 0.43 between the middle two colours.
        if (intensity < 0.35f) col = blend(0x120302, 0x8A1406, intensity / 0.35f);
        else if (intensity < 0.7f) col = blend(0x8A1406, 0xFF6A10, (intensity - 0.35f) / 0.35f);
        else col = blend(0xFF6A10, 0xFFE27A, (intensity - 0.7f) / 0.3f);
        // Sparks - bright pixels that rise fast.
        float colf = (float) Math.floor(u * 8f);
        // Each of the 8 columns gets its own rise speed and phase from the hash, so sparks do not
        // rise in step.
        float sparkV = fract(v - t * (0.4f + 0.2f * hash(colf, 3f)) + hash(colf, 7f));
        // A spark shows only within 0.18 of its column's centre and while its wrapped position is
        // below 0.05.
        if (Math.abs(fract(u * 8f) - 0.5f) < 0.18f && sparkV < 0.05f) col = blend(col, 0xFFD27A, 0.8f);
        return col;
    }

    // ---- Galaxy: starfield with drifting nebula clouds ----
    private static int galaxy(int x, int y, float u, float v, float t) {
        float swirl = (float) Math.sin(u * 6f + v * 4f + t * 0.8f) + (float) Math.sin(u * 3f - v * 7f - t * 0.5f);
        float neb = clamp01(0.5f + 0.25f * swirl);
        int col = blend(0x07031A, blend(0x5B2A9E, 0x2F6BFF, clamp01(v + 0.2f * swirl)), neb * neb);
        // The per-pixel hash never changes over time, so stars stay in place; only pixels hashing
        // above 0.94 become stars, and their peak brightness rises from 0 at 0.94 to full at 1.
        float star = hash(x, y);
        if (star > 0.94f) {
            float tw = 0.5f + 0.5f * (float) Math.sin(t * (2f + star * 5f) + star * 50f);
            col = blend(col, 0xFFFFFF, tw * (star - 0.94f) / 0.06f);
        }
        return col;
    }

    // ---- Rainbow: sweeping hue ----
    private static int rainbow(float u, float v, float t) {
        // fract wraps the hue into 0..1, so it keeps cycling as t grows.
        float hue = fract(u * 0.45f + v * 0.90f - t * 0.35f);
        int col = hsvToRgb(hue, 0.75f, 1.0f);
        float shade = 0.85f + 0.15f * (float) Math.sin((u + v) * 12f - t * 4f);
        return darken(col, shade);
    }

    // ---- Matrix: green glyph columns raining down ----
    private static int matrix(float u, float v, float t) {
        // Ten columns across u, each given its own speed and start phase by the hash.
        float col = (float) Math.floor(u * 10f);
        float speed = 0.5f + hash(col, 1f) * 0.9f;
        float head = fract(t * speed * 0.6f + hash(col, 2f));      // leading edge of the trail
        // Pixels above the head get a small positive distance and the brightest trail; pixels
        // below wrap to a distance near 1 and stay almost dark.
        float dist = head - v; if (dist < 0) dist += 1f;           // behind the head = brighter
        float trail = (float) Math.exp(-dist * 5f);
        // 16 cell rows, and the glyph value changes six times a second, so characters flicker.
        float glyph = hash(col, (float) Math.floor(v * 16f) + (float) Math.floor(t * 6f));
        glyph = glyph > 0.35f ? 1f : 0.4f;                         // blocky character cells
        int color = blend(0x010802, 0x18FF62, trail * glyph);
        if (dist < 0.04f) color = blend(color, 0xD6FFE4, 0.8f);    // bright head
        return color;
    }

    // ---- Storm: a lightning bolt that strikes periodically over rolling cloud ----
    private static int storm(float u, float v, float t) {
        int col = blend(0x050A1C, 0x0E1F4A, v);
        // The bolt's centre in u at each height, wobbling with v and t.
        float bolt = 0.5f + 0.28f * (float) Math.sin(v * 9f + t * 2.2f) + 0.08f * (float) Math.sin(v * 31f - t * 9f);
        float d = Math.abs(u - bolt);
        float glow = (float) Math.exp(-d * d * 900f);              // hot core
        float halo = (float) Math.exp(-d * d * 60f) * 0.5f;       // soft glow
        // t / 2.3 cycles every 2.3 s; strike is 1 at the start of each cycle and falls to 0 once a
        // sixth of the cycle has passed, so each flash lasts about 0.38 s.
        float strike = Math.max(0f, 1f - fract(t / 2.3f) * 6f);    // periodic burst
        col = blend(col, 0x3FA9FF, clamp01(halo + strike * 0.35f));
        col = blend(col, 0xE8F6FF, clamp01(glow));
        return col;
    }

    // ==== Helpers ====

    private static float hash(float a, float b) {
        // Returns the fractional part of a scaled sine, always in 0..1 and always the same for the
        // same inputs.
        double h = Math.sin(a * 127.1 + b * 311.7) * 43758.5453;
        return (float) (h - Math.floor(h));
    }

    private static float fract(float x) {
        return x - (float) Math.floor(x);
    }

    private static float clamp01(float x) {
        return Math.max(0f, Math.min(1f, x));
    }

    /** Linear blend between two 0xRRGGBB colours. */
    private static int blend(int a, int b, float k) {
        // Clamps k, so callers may pass any value: k 0 gives a and 1 gives b. Blending 0x000000
        // and 0xFF0000 at 0.5 gives red 128, since 127.5 rounds up.
        k = clamp01(k);
        int ar = (a >> 16) & 0xFF, ag = (a >> 8) & 0xFF, ab = a & 0xFF;
        int br = (b >> 16) & 0xFF, bg = (b >> 8) & 0xFF, bb = b & 0xFF;
        int r = Math.round(ar + (br - ar) * k);
        int g = Math.round(ag + (bg - ag) * k);
        int bl = Math.round(ab + (bb - ab) * k);
        return (r << 16) | (g << 8) | bl;
    }

    private static int darken(int col, float k) {
        // Scales toward black: k 1 leaves the colour unchanged, and k 0.85 keeps 85% of each
        // channel.
        return blend(0, col, k);
    }

    /** HSV (h in 0..1) to 0xRRGGBB. */
    private static int hsvToRgb(float h, float s, float v) {
        float c = v * s;
        // hp picks one of six sectors; h of exactly 1 gives hp 6, which falls into the last branch
        // and yields the same red as h 0.
        float hp = h * 6f;
        float x = c * (1f - Math.abs(hp % 2f - 1f));
        float r1, g1, b1;
        if (hp < 1f) { r1 = c; g1 = x; b1 = 0; }
        else if (hp < 2f) { r1 = x; g1 = c; b1 = 0; }
        else if (hp < 3f) { r1 = 0; g1 = c; b1 = x; }
        else if (hp < 4f) { r1 = 0; g1 = x; b1 = c; }
        else if (hp < 5f) { r1 = x; g1 = 0; b1 = c; }
        else { r1 = c; g1 = 0; b1 = x; }
        // m lifts every channel so the largest equals v; with s 0.75 and v 1, every channel is at
        // least 64 after rounding.
        float m = v - c;
        int r = Math.round((r1 + m) * 255f), g = Math.round((g1 + m) * 255f), b = Math.round((b1 + m) * 255f);
        return (r << 16) | (g << 8) | b;
    }
}
