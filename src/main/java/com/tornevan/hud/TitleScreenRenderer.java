/*
 * Draws the title-screen backdrop and its corner settings control from static state and the
 * current wall-clock time, with no per-frame counters. drawBackground paints the selected scene,
 * its particles and shade washes. drawBottomBar then paints the username block, the gear and,
 * while open, the animated flyout. handleClick tests mouse positions against the same layout
 * constants, toggles the flyout, and writes titleScene or titlePlace to ClientSettings and saves
 * them. Callers should draw the background before the bottom bar and pass clicks the same width
 * and height used for drawing.
 */
package com.tornevan.hud;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.PlayerFaceExtractor;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerSkin;

import org.joml.Matrix3x2fStack;

/**
 * The full-screen animated backdrop for the title screen: a scene image painted
 * over the whole screen with drifting particles on top, plus the player icon,
 * their username, and a bottom-right gear that opens a settings flyout.
 *
 * <p>Background images are registered in {@link #SCENES} so more can be added later.
 */
public final class TitleScreenRenderer {

    /** Icon font shared with the license screen. */
    private static final Identifier ICON_FONT = LicenseScreen.iconsExtra;

    /**
     * Builds the resource id for a scene image; "forest" becomes
     * tornevan:textures/title/forest.png.
     */
    private static Identifier texturePath(final String name) {
        return Identifier.fromNamespaceAndPath("tornevan",
                "textures/title/" + name + ".png");
    }

    /**
     * Effect kinds stored in SceneOption.type. drawBackground switches on them, and any other
     * value draws no scene particles.
     */
    private static final int TYPE_PETALS = 0;
    private static final int TYPE_FIREFLIES = 1;

    /**
     * Backgrounds registered for this screen. Add a new entry (a 1920x1080 PNG at
     * {@code textures/title/<textureName>.png}) to offer one more. {@code displayName}
     * is what the gear panel shows; {@code hasLightRays} turns on the warm
     * rays painted over the scene.
     */
    public static final SceneOption[] SCENES = {
            new SceneOption("Cherry Grove", "cherry", TYPE_PETALS, true),
            new SceneOption("Dark Forest", "forest", TYPE_FIREFLIES, false),
    };

    /** Whether the settings flyout is currently open (plain client UI, nothing persisted). */
    private static boolean panelOpen;
    /**
     * Time the flyout last opened; it drives the 170 ms scale and fade-in.
     */
    private static long panelOpenedAt;

    private TitleScreenRenderer() {
    }

    /** Whether the title scene is turned on. */
    public static boolean isEnabled() {
        return ClientSettings.titleScene;
    }

    /** The registered scene the cycle setting currently points at (wrapped onto the list). */
    private static SceneOption currentScene() {
        // floorMod keeps the index in 0..length-1 even for negative settings: with two scenes, -1
        // selects index 1.
        return SCENES[Math.floorMod(ClientSettings.titlePlace, SCENES.length)];
    }

    /** Deterministic pseudo-random in [0,1) for per-particle variation. */
    private static float hash01(final int n) {
        // The same n always gives the same value, so each particle keeps its position and speed
        // across frames without stored state.
        int v = n * 374761393 + 0x27d4eb2f;
        v = (v ^ (v >>> 13)) * 1274126177;
        // Masking off the sign bit keeps the quotient non-negative.
        return ((v ^ (v >>> 16)) & 0x7fffffff) / (float) 0x7fffffff;
    }

    /**
     * Paints the animated scene: the background image, optional light rays, the
     * scene's particles, drifting motes and top/bottom shade washes.
     */
    public static void drawBackground(final GuiGraphicsExtractor g, final int width, final int height) {
        // Every decoration is a function of time; the time in seconds is wrapped
        // to one hour.
        final long ms = System.currentTimeMillis();
        // Wrapping to an hour keeps the float seconds under 3600, so fractional precision is kept.
        final float t = (ms % 3_600_000L) / 1000.0F;
        final SceneOption scene = currentScene();
        // Scene image drawn over the whole screen from a 1920x1080 source.
        ColorUtil.drawCoverTexture(g,
                texturePath(scene.getTextureName()),
                0, 0, width, height,
                1920, 1080);
        // A warm beam swaying across the screen.
        if (scene.hasLightRays()) {
            // sway swings through [0, 1] with a period of about 52 s (2π / 0.12).
            final float sway = (float) Math.sin(t * 0.12) * 0.5F + 0.5F;
            // The beam's left edge moves from -width/4 to 3*width/4. At sway 0.5 on a 400-wide
            // screen, sx = 200 - 100 = 100, so the brightest line sits at sx + width/2 = 300.
            final int sx = Math.round(sway * width) - width / 4;
            // Two mirrored gradients meeting at the beam's position.
            ColorUtil.fillHorizontalGradient(g, sx, 0, width / 2, height, 0x00FFF4D8, 0x14FFF4D8);
            ColorUtil.fillHorizontalGradient(g, sx + width / 2, 0, width / 2, height, 0x14FFF4D8, 0x00FFF4D8);
        }
        switch (scene.getType()) {
            case TYPE_PETALS:
                // Petals take raw milliseconds because their sway uses ms directly; fireflies take
                // the wrapped seconds.
                drawPetals(g, width, height, ms);
                break;
            case TYPE_FIREFLIES:
                drawFireflies(g, width, height, t);
                break;
            default:
                break;
        }
        // Gliding motes: pale dust over the cherry grove; fewer, dimmer green
        // motes over the dark forest.
        final boolean forest = scene.getType() == TYPE_FIREFLIES;
        final int moteCol = forest ? 0xFFBFE8D0 : 0xFFFFF6D8;
        // 22 motes in the forest scene and 46 otherwise; index i seeds every per-mote value.
        for (int i = 0; i < (forest ? 22 : 46); i++) {
            final float speed = 6.0F + hash01(i * 5) * 10.0F;
            // Each mote rises at speed px/s and wraps over height + 12, so it comes back in from
            // below after leaving the top.
            float y = ((hash01(i * 7) * height) - t * speed) % (height + 12);
            // Java's % keeps the sign of the dividend, so a negative remainder is shifted back
            // into 0..height + 12.
            if (y < 0) {
                y += height + 12;
            }
            float x = hash01(i) * width + (float) Math.sin(t * 0.4 + i) * 18.0F;
            // Wraps horizontally after the sway and cuts to whole pixels. floorMod also handles
            // the negative x the sway can produce; width must be non-zero here or floorMod throws.
            x = Math.floorMod((int) x, width);
            // The alpha factor stays between 0.25 and 0.8.
            final float twinkle = 0.25F + 0.55F * Math.abs((float) Math.sin(t * 1.3 + i * 0.7));
            final float size = 0.8F + hash01(i * 3) * 1.6F;
            ColorUtil.fillCircle(g, x, y, size,
                    ColorUtil.withAlpha(moteCol, twinkle * (forest ? 0.35F : 0.6F)));
        }
        // Darken the top fifth and the bottom quarter.
        ColorUtil.fillVerticalGradient(g, 0, 0, width, height / 5,
                0x33000000, 0x00000000);
        // The bottom wash starts at height - height/4; at height 240 it covers y = 180 to 240 and
        // fades to half-opaque black.
        ColorUtil.fillVerticalGradient(g, 0, height - height / 4, width, height / 4,
                0x00000000, 0x80000000);
    }

    private static void drawPetals(final GuiGraphicsExtractor g, final int width, final int height, final long ms) {
        final int[] petalPalette = {0xFFFFB6D5, 0xFFFF8FC0, 0xFFFFD1E6, 0xFFFFC2DE};
        final float bt = (ms % 3_600_000L) / 1000.0F;
        // 90 petals; unlike motes they fall, with y growing over time at 16–38 px/s.
        for (int i = 0; i < 90; i++) {
            final float fall = 16.0F + hash01(i * 5) * 22.0F;
            // Wrapping over height + 16 and subtracting 8 lets petals enter 8 px above the top and
            // leave 8 px below the bottom. The remainder is never negative because every term is
            // non-negative.
            final float y = ((hash01(i * 7) * height) + bt * fall) % (height + 16) - 8;
            final float sway = (float) Math.sin(ms / 900.0 + i * 1.7) * 26.0F;
            // x is not wrapped, so petals near the edges can sway partly off-screen.
            final float x = hash01(i) * width + sway;
            final float size = 2.0F + hash01(i * 3) * 2.8F;
            // spin runs 0.5–1.0, so the drawn size pulses between 1.1 and 1.6 times size.
            final float spin = 0.5F + 0.5F * Math.abs((float) Math.sin(ms / 500.0 + i));
            ColorUtil.drawPetal(g, x, y, size * (0.6F + spin),
                    ColorUtil.withAlpha(petalPalette[i % petalPalette.length], 0.85F));
        }
    }

    private static void drawFireflies(final GuiGraphicsExtractor g, final int width, final int height, final float t) {
        // Wandering fireflies; each blinks on a squared sine and is skipped while
        // nearly dark.
        for (int i = 0; i < 48; i++) {
            final float cx = hash01(i) * width;
            // Anchors stay in the band from 30% to 92% of the height.
            final float cy = height * 0.30F + hash01(i * 7) * (height * 0.62F);
            final float rate = 0.5F + hash01(i * 13) * 0.9F;
            // Two sines at different rates move each firefly up to 88 px either side of its anchor
            // horizontally.
            final float fx = cx + (float) Math.sin(t * rate + i * 1.7) * 62.0F
                    + (float) Math.sin(t * rate * 0.37 + i) * 26.0F;
            final float fy = cy + (float) Math.cos(t * rate * 0.8 + i * 2.3) * 36.0F
                    + (float) Math.sin(t * 0.6 + i * 3.0) * 13.0F;
            float brightness = (float) Math.sin(t * (1.6F + hash01(i * 5) * 1.6F) + i * 2.1);
            brightness = Math.max(0.0F, brightness);
            // Squaring sharpens the flashes. With the cut-off below, a firefly is skipped whenever
            // the raw sine is under about 0.17.
            brightness *= brightness;
            if (brightness < 0.03F) {
                continue;
            }
            // A faint wide halo is drawn first, then a brighter core on top.
            ColorUtil.fillCircle(g, fx, fy, 3.8F, ColorUtil.withAlpha(0xFF8FFFE0, brightness * 0.18F));
            ColorUtil.fillCircle(g, fx, fy, 1.5F, ColorUtil.withAlpha(0xFFEBFFF6, brightness));
        }
    }

    /**
     * Paints the overlay on top of the scene: when the scene is on, the player's
     * face and username; always the bottom-right gear, and its settings flyout
     * while open. Clicks are routed through {@link #handleClick}.
     */
    public static void drawBottomBar(final GuiGraphicsExtractor g, final int width, final int height) {
        // The username block appears only when the scene is on; the gear is always drawn, so the
        // scene can be turned back on.
        if (isEnabled()) {
            // Player icon + username.
            final Minecraft mc = Minecraft.getInstance();
            final String name = mc.getUser().getName();
            final float nameSize = 14.0F;
            // Head + gap + name centered as one group.
            final float nameW = ColorUtil.measureText(name, nameSize, ColorUtil.HEADING_FONT);
            // head is the face size in pixels; the face is centred on nameY through nameY -
            // head/2.
            final int head = 15;
            final float gap = 7.0F;
            final float blockW = head + gap + nameW;
            final float blockX = width / 2.0F - blockW / 2.0F;
            // Fixed at a quarter of the height plus 36 px.
            final int nameY = height / 4 + 36;
            PlayerFaceExtractor.extractRenderState(g, playerSkin(mc),
                    Math.round(blockX), nameY - head / 2, head);
            ColorUtil.drawText(g, name, blockX + head + gap, nameY,
                    nameSize, 0xFFFFFFFF, ColorUtil.HEADING_FONT);
        }

        // The gear sits in the bottom-right corner. The flyout opens ABOVE it,
        // keeping the gear anchored and fully on-screen.
        final int gb = 22;
        // The gear box is 22 px square, 6 px in from the right and bottom edges. handleClick
        // repeats these numbers, so both must change together.
        final int gx = width - gb - 6;
        final int gy = height - gb - 6;
        // Dark chip at rest, accent when the panel is open.
        final int accent = AccentColors.accentColor();
        ColorUtil.fillRoundedBordered(g, gx, gy, gb, gb, 6,
                panelOpen ? accent : 0xDF14161F,
                panelOpen ? accent : 0x40FFFFFF);
        // Gear glyph, drawn from the bundled icon font.
        ColorUtil.drawCenteredText(g, LicenseScreen.glyphFromCodepoint(60161), gx + gb / 2.0F, gy + gb / 2.0F,
                12.0F, 0xFFFFFFFF, ICON_FONT);
        // The flyout scales up from its own center and fades in via the global alpha.
        if (panelOpen) {
            // Opening progress over 170 ms, clamped to 1.
            final float pe = Math.min(1.0F,
                    (System.currentTimeMillis() - panelOpenedAt) / 170.0F);
            // Cubic ease-out: pe 0.5 gives 1 - 0.125 = 0.875.
            final float eased = 1.0F - (1.0F - pe) * (1.0F - pe) * (1.0F - pe);
            // The scale runs from 0.86 to 1.0.
            final float sc = 0.86F + 0.14F * eased;
            // The pivot is the panel centre, half of PANEL_WIDTH 150 and PANEL_HEIGHT 90.
            final float ox = panelX(width) + PANEL_WIDTH / 2.0F;
            final float oy = panelY(height) + PANEL_HEIGHT / 2.0F;
            final Matrix3x2fStack p = g.pose();
            p.pushMatrix();
            p.translate(ox, oy);
            p.scale(sc);
            // Translate, scale, then translate back scales around (ox, oy) and not around the
            // origin.
            p.translate(-ox, -oy);
            final float saved = ColorUtil.globalAlpha;
            ColorUtil.globalAlpha = saved * eased;
            drawScenePanel(g, width, height);
            // Restoring the saved alpha keeps later drawing from being faded.
            ColorUtil.globalAlpha = saved;
            p.popMatrix();
        }
    }

    /** The player's skin for the face, falling back to the default skin. */
    private static PlayerSkin playerSkin(final Minecraft mc) {
        try {
            // Any exception from the lookup falls back to the default skin for the profile.
            return mc.getSkinManager().createLookup(mc.getGameProfile(), false).get();
        } catch (final Exception ex) {
            return DefaultPlayerSkin.get(mc.getGameProfile());
        }
    }

    // Settings-panel layout, anchored above the gear in the bottom-right:
    // title, the enabled toggle, then the scene cycle chevrons.
    private static final int PANEL_WIDTH = 150;
    private static final int PADDING = 11;
    private static final int TITLE_Y = 13;
    private static final int ENABLED_ROW_Y = 33;
    private static final int SCENE_ROW_Y = 54;
    /**
     * ENABLED_ROW_Y is used as the toggle's centre line; ARROW_ROW_Y is the top edge of the
     * chevron boxes.
     */
    private static final int ARROW_ROW_Y = 62;
    private static final int ARROW_SIZE = 18;
    private static final int PANEL_HEIGHT = 90;
    private static final int TOGGLE_WIDTH = 24;
    private static final int TOGGLE_HEIGHT = 12;

    private static int panelX(final int width) {
        // Right-aligned 6 px from the edge, the same margin as the gear.
        return width - PANEL_WIDTH - 6;
    }

    private static int panelY(final int height) {
        // The bottom edge sits 34 px above the screen bottom: the 22 px gear, its 6 px margin and
        // a 6 px gap.
        return height - PANEL_HEIGHT - 34;
    }

    private static int toggleX(final int panelX) {
        // Right-aligned inside the padding: panelX 100 gives a toggle x of 100 + 150 - 11 - 24 =
        // 215.
        return panelX + PANEL_WIDTH - PADDING - TOGGLE_WIDTH;
    }

    /**
     * The flyout above the gear: the scene toggle and a scene cycle showing the
     * current scene's name between two chevrons.
     */
    private static void drawScenePanel(final GuiGraphicsExtractor g, final int width, final int height) {
        final int x = panelX(width);
        final int y = panelY(height);
        final boolean on = isEnabled();
        // Dark translucent card with a 9px corner and a faint edge.
        ColorUtil.fillRoundedBordered(g, x, y, PANEL_WIDTH, PANEL_HEIGHT, 9,
                0xE60C0E16, 0x33FFFFFF);
        ColorUtil.drawText(g, "LETHAL TITLE",
                x + PADDING, y + TITLE_Y, 7.0F, 0xFF8A93A6, ColorUtil.LABEL_FONT);

        // Toggle: enabled/disabled.
        ColorUtil.drawText(g, "Enabled",
                x + PADDING, y + ENABLED_ROW_Y, 9.0F, 0xFFFFFFFF, ColorUtil.HEADING_FONT);
        // enabled is always true here, so the toggle stays drawn as active even when the scene is
        // off.
        drawToggle(g, toggleX(x), y + ENABLED_ROW_Y, on, true);

        // Scene selector: chevrons cycle scenes; the name sits between them.
        ColorUtil.drawText(g, "SCENE",
                x + PADDING, y + SCENE_ROW_Y, 7.0F, on ? 0xFF8A93A6 : 0xFF565E6E, ColorUtil.LABEL_FONT);
        final int lax = x + PADDING;
        final int rax = x + PANEL_WIDTH - PADDING - ARROW_SIZE;
        final int arrowFill = on ? 0xDF161A24 : 0xFF2A2F3C;
        final int arrowBorder = on ? 0x40FFFFFF : 0x26FFFFFF;
        final int arrowText = on ? 0xFFFFFFFF : 0xFF565E6E;
        // With a single scene the chevrons are drawn greyed, and handleClick ignores them.
        final boolean multi = SCENES.length > 1;
        ColorUtil.fillRoundedBordered(g, lax, y + ARROW_ROW_Y, ARROW_SIZE, ARROW_SIZE, 6, arrowFill, arrowBorder);
        ColorUtil.drawCenteredText(g, "<",
                lax + ARROW_SIZE / 2.0F, y + ARROW_ROW_Y + ARROW_SIZE / 2.0F,
                10.0F, multi ? arrowText : 0xFF565E6E, ColorUtil.HEADING_FONT);
        ColorUtil.fillRoundedBordered(g, rax, y + ARROW_ROW_Y, ARROW_SIZE, ARROW_SIZE, 6, arrowFill, arrowBorder);
        ColorUtil.drawCenteredText(g, ">",
                rax + ARROW_SIZE / 2.0F, y + ARROW_ROW_Y + ARROW_SIZE / 2.0F,
                10.0F, multi ? arrowText : 0xFF565E6E, ColorUtil.HEADING_FONT);
        // The name is centred between the inner edges of the two chevrons.
        ColorUtil.drawCenteredText(g, currentScene().getDisplayName(),
                (lax + ARROW_SIZE + rax) / 2.0F, y + ARROW_ROW_Y + ARROW_SIZE / 2.0F,
                8.5F, on ? 0xFFFFFFFF : 0xFF565E6E, ColorUtil.HEADING_FONT);
    }

    /** A pill toggle: filled track with a round knob, left (off) or right (on). */
    private static void drawToggle(final GuiGraphicsExtractor g, final int x, final int centerY,
            final boolean on, final boolean enabled) {
        final int ty = centerY - TOGGLE_HEIGHT / 2;
        final int accent = AccentColors.accentColor();
        // The track uses the accent when on and dark grey when off; a disabled toggle is also
        // drawn at half alpha.
        int track = on ? (enabled ? accent : 0xFF3A4150) : 0xFF2C3242;
        if (!enabled) {
            track = ColorUtil.withAlpha(track, 0.5F);
        }
        ColorUtil.fillRoundedRect(g, x, ty, TOGGLE_WIDTH, TOGGLE_HEIGHT, TOGGLE_HEIGHT / 2, track);
        // A knob diameter of 8 px leaves a 2 px inset on each side of the 12 px track.
        final int knob = TOGGLE_HEIGHT - 4;
        final int knobX = on ? x + TOGGLE_WIDTH - knob - 2 : x + 2;
        ColorUtil.fillCircle(g, knobX + knob / 2.0F, centerY, knob / 2.0F,
                enabled ? 0xFFFFFFFF : 0x99FFFFFF);
    }

    /** Routes a click: the bottom-right gear toggles the flyout; a click outside it closes it. */
    public static boolean handleClick(final double mx, final double my, final int width, final int height) {
        final int gb = 22;
        final int gx = width - gb - 6;
        final int gy = height - gb - 6;
        // The gear is checked first and works whether or not the flyout is open, so clicking it
        // also closes an open flyout.
        if (mx >= gx && mx < gx + gb && my >= gy && my < gy + gb) {
            panelOpen = !panelOpen;
            if (panelOpen) {
                panelOpenedAt = System.currentTimeMillis();
            }
            return true;
        }
        // While the flyout is closed, only the gear is hit-tested and every other click is left to
        // the screen.
        if (!panelOpen) {
            return false;
        }
        final int x = panelX(width);
        final int y = panelY(height);
        // Scene toggle: flip enabled and persist.
        if (isInsideToggle(mx, my, toggleX(x), y + ENABLED_ROW_Y)) {
            ClientSettings.titleScene = !ClientSettings.titleScene;
            ClientSettings.save();
            return true;
        }
        // Scene cycle: wrap through the registered SCENES.
        if (isEnabled() && SCENES.length > 1
                && my >= y + ARROW_ROW_Y && my < y + ARROW_ROW_Y + ARROW_SIZE) {
            final int lax = x + PADDING;
            final int rax = x + PANEL_WIDTH - PADDING - ARROW_SIZE;
            if (mx >= lax && mx < lax + ARROW_SIZE) {
                // The left chevron steps back with wrap: with two scenes, 0 becomes 1.
                ClientSettings.titlePlace =
                        Math.floorMod(ClientSettings.titlePlace - 1, SCENES.length);
                ClientSettings.save();
                return true;
            }
            if (mx >= rax && mx < rax + ARROW_SIZE) {
                ClientSettings.titlePlace =
                        Math.floorMod(ClientSettings.titlePlace + 1, SCENES.length);
                ClientSettings.save();
                return true;
            }
        }
        // Inside the panel body: swallow so menu buttons beneath don't fire.
        if (mx >= x && mx < x + PANEL_WIDTH && my >= y && my < y + PANEL_HEIGHT) {
            return true;
        }
        // Anywhere else: close the flyout.
        panelOpen = false;
        return true;
    }

    private static boolean isInsideToggle(final double mx, final double my, final int x, final int centerY) {
        final int ty = centerY - TOGGLE_HEIGHT / 2;
        // Half-open bounds: the left and top edges count as inside, the right and bottom do not.
        return mx >= x && mx < x + TOGGLE_WIDTH && my >= ty && my < ty + TOGGLE_HEIGHT;
    }

    /** One selectable scene: a display name, its full-screen background PNG, and its effect type. */
    public static final class SceneOption {
        private final String displayName;
        private final String textureName;
        private final int type;
        private final boolean hasLightRays;

        /**
         * Package-private, so scenes can only be built in this package, as in SCENES.
         */
        SceneOption(final String displayName, final String textureName, final int type,
                final boolean hasLightRays) {
            this.displayName = displayName;
            this.textureName = textureName;
            this.type = type;
            this.hasLightRays = hasLightRays;
        }

        /** The scene's name, as shown in the settings panel. */
        public String getDisplayName() {
            return this.displayName;
        }

        /** The PNG base file name under {@code textures/title/} (without the .png extension). */
        public String getTextureName() {
            return this.textureName;
        }

        /** The effect kind drawn over this scene (a TYPE_* constant). */
        public int getType() {
            return this.type;
        }

        /** Whether the warm light rays are painted over this scene. */
        public boolean hasLightRays() {
            return this.hasLightRays;
        }
    }
}
