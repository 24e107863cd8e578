/*
 * Draws a movable chat-game panel whose content follows SpinGame's round state. renderHud checks
 * visibility and the result fade, then renderScaled pushes a translated and scaled pose so
 * renderBody can lay out everything in fixed design coordinates on a 182×208 panel: the game view,
 * timer, entry pill, winner line, join popup and confetti. The segment wheel is baked into a
 * 256×256 NativeImage for each distinct entrant count and registered as a dynamic texture. A
 * user-chosen centre PNG is copied into the config folder by a background picker thread, then
 * loaded, circle-masked and cached by path on the render thread. Fades scale the shared
 * ColorUtil.globalAlpha, and every caller restores the previous value afterwards, so nested fades
 * multiply.
 */
package com.tornevan.hud;

import com.mojang.blaze3d.platform.NativeImage;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.PlayerFaceExtractor;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerSkin;

import org.joml.Matrix3x2fStack;
import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

/**
 * Chat Games wheel HUD: entry count, timer, winner label and the selected game's
 * animation (segment wheel, random placeholder or a minigame), plus a confetti pop
 * for the winner.
 */
public class SpinWheelHud implements HudElement {
    /** Design width of the wheel body in pixels before scaling. */
    public static final int wheelSize = 182;
    /**
     * Multiplied by the user's wheelScale in getScale; at wheelScale 1.0 the 182 px body draws
     * about 131 px wide (182 × 0.72 = 131.04).
     */
    public static final float baseScale = 0.72f;
    /**
     * Side length of the baked wheel image; it is passed to drawTexture as the source size so the
     * whole image maps onto the 2R square.
     */
    static final int textureSize = 256;
    static final int hudHeight = 26;

    private static final int panelFill = 0xE60A0E16;
    private static final int panelBorder = 0x30FFFFFF;
    private static final int dimTextColor = 0xFF8A93A6;

    /**
     * Holds the entrant count the current wheelTexture was baked for; starting at -1 means the
     * first updateWheelTexture call always builds.
     */
    private static int cachedSegments = -1;
    /**
     * Null before the first build or after a failed one, in which case renderSegments skips the
     * texture and still draws names, hub and pointer.
     */
    private static Identifier wheelTexture;
    /**
     * Incremented on every build so each registration gets a fresh path (wheel/w_1, wheel/w_2, …).
     */
    private static int textureCounter;
    /** How long a result stays fully visible before it fades out. */
    private static final long fadeStartMs = 10_000L;
    private static final long msPerSecond = 1000L;

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        // Hidden while any screen is open.
        if (Minecraft.getInstance().gui.screen() != null) return;
        renderHud(graphics);
    }

    /**
     * Draws only in a world, with the wheel setting on, the licence usable, the HUD not hidden,
     * and either a round collecting or spinning or a winner index recorded.
     */
    public static void renderHud(GuiGraphicsExtractor graphics) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;
        if (!ClientSettings.wheelHud) return;
        if (!License.isVerifiedUsable()) return;
        if (mc.gui.hud.isHidden()) return;
        if (!SpinGame.isCollecting() && !SpinGame.isSpinning() && SpinGame.getWinnerIndex() < 0) return;

        float alpha = 1f;
        // Once the result is ready the panel stays fully visible for 10 s, then fades linearly
        // over one second and stops drawing at 11 s; age 10 500 ms gives alpha 1 − 500/1000 = 0.5.
        if (SpinGame.isResultReady()) {
            long age = System.currentTimeMillis() - SpinGame.getLastFinishTime();
            if (age >= fadeStartMs + 1000L) return;
            if (age > fadeStartMs) alpha = 1f - (age - fadeStartMs) / 1000f;
        }

        // Multiplies rather than overwrites the shared alpha so an outer fade is kept, and
        // restoring it afterwards stops this fade from reaching other HUD elements.
        float prev = ColorUtil.globalAlpha;
        ColorUtil.globalAlpha = prev * Math.max(0f, Math.min(1f, alpha));
        // wheelHandle turns the stored relative position into GUI pixels for the current screen
        // size.
        renderAt(graphics, wheelHandle.resolveX(graphics.guiWidth()), wheelHandle.resolveY(graphics.guiHeight()));
        ColorUtil.globalAlpha = prev;
    }

    /** Effective draw scale of the wheel body. */
    public static float getScale() {
        return baseScale * ClientSettings.wheelScale;
    }

    /**
     * Matches the panel height drawn in renderBody; wheelHandle multiplies it by the scale for
     * layout.
     */
    public static int getHeight() {
        return 208;
    }

    public static void renderAt(GuiGraphicsExtractor graphics, float x, float y) {
        renderScaled(graphics, x, y, getScale());
    }

    /**
     * renderBody draws with its origin at the panel's top-left corner; the push/pop keeps this
     * translate and scale from affecting later draws.
     */
    public static void renderScaled(GuiGraphicsExtractor graphics, float x, float y, float s) {
        Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        pose.translate(x, y);
        pose.scale(s);
        renderBody(graphics);
        pose.popMatrix();
    }

    /**
     * The background panel is drawn first and the overlays last, so the timer, pills and labels
     * sit on top of the game view.
     */
    static void renderBody(GuiGraphicsExtractor graphics) {
        List<SpinGame.Entrant> entries = SpinGame.getEntries();
        int n = entries.size();
        ColorUtil.fillRoundedBordered(graphics, 0, 0, wheelSize, 208, 14, panelFill, panelBorder);
        // While idle the configured game is shown (10 = random); once running, the round's game.
        int game = !SpinGame.isSpinning() && !SpinGame.isResultReady()
                ? (ClientSettings.chatGameType == SpinGame.TYPE_RANDOM ? -1 : ClientSettings.chatGameType)
                : SpinGame.getCurrentGame();
        // With fewer than two entrants there is nothing to choose, so the idle view with
        // placeholder entries is shown and confetti is never drawn in this branch.
        if (n < 2) {
            renderWaiting(graphics, game);
            renderEntryCount(graphics, n);
            renderWinnerLabel(graphics, entries, n);
            renderJoinPopup(graphics);
            renderTimer(graphics);
            return;
        }
        // Game 0 is the segment wheel and -1 the random placeholder; any other value goes to
        // MinigameRenderer with the 170×170 box at (6, 6) plus the winner index and spin progress.
        if (game == SpinGame.TYPE_WHEEL) renderSegments(graphics, entries, n);
        else if (game == -1) renderRandomWheel(graphics);
        else MinigameRenderer.renderMinigame(graphics, game, entries, n, SpinGame.getWinnerIndex(),
                SpinGame.getSpinProgress(), SpinGame.isSpinning(), 6, 6, 170, 170);
        renderTimer(graphics);
        renderEntryCount(graphics, n);
        renderWinnerLabel(graphics, entries, n);
        renderJoinPopup(graphics);
        // Centred on the same point and radius as the segment wheel.
        if (SpinGame.isResultReady()) {
            renderConfetti(graphics, wheelSize / 2f, wheelSize / 2f, 81f);
        }
    }

    // ─────── Wheel of fortune (segments) ───────

    static void renderSegments(GuiGraphicsExtractor graphics, List<SpinGame.Entrant> entries, int n) {
        // The centre at 91 makes the wheel span 10 to 172 inside the 182 px panel, with a faint
        // shadow ring 3 px wider.
        float cx = wheelSize / 2f, cy = wheelSize / 2f, R = 81f;
        // Must run before drawing so the texture shows the current number of segments.
        updateWheelTexture(n);
        double rot = SpinGame.getAngle();
        double seg = Math.PI * 2 / n;
        ColorUtil.fillCircle(graphics, cx, cy, R + 3f, 0x22000000);
        Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        pose.translate(cx, cy);
        // The texture and names turn together by getAngle in radians; the hub and pointer are
        // drawn after the pop so they stay fixed.
        pose.rotate((float) rot);
        if (wheelTexture != null) {
            ColorUtil.drawTexture(graphics, wheelTexture, Math.round(-R), Math.round(-R),
                    Math.round(2f * R), Math.round(2f * R), textureSize, textureSize);
        }
        // Names begin 30% out from the centre, 81 × 0.3 = 24.3 px, just outside the 19 px hub.
        float nameStart = R * 0.3f;
        // Names only fit when each segment's arc is at least 8px wide.
        boolean showNames = (float) (Math.PI * 2 * (R * 0.55f) / n) >= 8f;
        // The arc at 55% radius is 2π × 44.55 ≈ 279.9 px in total, so names show for up to 34
        // entrants (8.2 px each) and are hidden from 35 (just under 8 px).
        if (showNames) {
            for (int index = 0; index < n; index++) {
                // Rotating to the segment's middle angle lays each name along its segment's
                // bisector, reading outward from the hub.
                double angle = index * seg + seg / 2.0;
                pose.pushMatrix();
                pose.rotate((float) angle);
                // The maximum width is 81 − 24.3 − 6 = 50.7 px, so a name stops short of the rim.
                String nm = truncateSmallLabel(entries.get(index).name, R - nameStart - 6f);
                // A dark copy offset 0.3 px downward, drawn first, acts as a drop shadow under the
                // white text.
                ColorUtil.drawText(graphics, nm, nameStart, 0.3f, 8f, 0xC0101217, ColorUtil.FONT_REGULAR);
                ColorUtil.drawText(graphics, nm, nameStart, 0f, 8f, 0xFFFFFFFF, ColorUtil.FONT_REGULAR);
                pose.popMatrix();
            }
        }
        pose.popMatrix();
        renderCenterHub(graphics, cx, cy);
        // The pointer's base sits 4 px above the rim at y 6, and its 13 rows reach down into the
        // top of the wheel.
        renderPointer(graphics, cx, cy - R - 4f, 11f, 13f, 0xFFFFFFFF);
    }

    /**
     * Six blank entrants give the idle views six segments to lay out; their names are empty, so no
     * segment labels appear.
     */
    private static List<SpinGame.Entrant> createPlaceholderEntries() {
        ArrayList<SpinGame.Entrant> entries = new ArrayList<>();
        for (int index = 0; index < 6; index++) {
            entries.add(new SpinGame.Entrant("", "game"));
        }
        return entries;
    }

    /** Waiting state: the selected game is drawn idle behind a status pill. */
    private static void renderWaiting(GuiGraphicsExtractor graphics, int game) {
        // The shared placeholder list is used so the view keeps its shape with 0 or 1 real
        // entrant; winner -1, progress 0 and not spinning keep a minigame still.
        if (game == -1) { renderRandomWheel(graphics); }
        else if (game == SpinGame.TYPE_WHEEL) renderSegments(graphics, emptyEntries, emptyEntries.size());
        else MinigameRenderer.renderMinigame(graphics, game, emptyEntries, emptyEntries.size(), -1, 0f, false, 6, 6, 170, 170);
        String msg = SpinGame.getEntryCount() == 0 ? "Waiting for entries" : "Need 2+ to start";
        // The pill is the text width plus 9 px of padding on each side, centred across the panel
        // and spanning y 152 to 169.
        float w = ColorUtil.measureText(msg, 9f, ColorUtil.FONT_REGULAR) + 18f;
        float x = wheelSize / 2f - w / 2f;
        ColorUtil.fillRoundedRect(graphics, Math.round(x), 152, Math.round(w), 17, 8, 0xCC0A0E16);
        ColorUtil.drawCenteredText(graphics, msg, wheelSize / 2f, 152 + 8.5f, 9f, 0xFFBFC6D4, ColorUtil.FONT_REGULAR);
    }

    /** Drifting question marks — the RANDOM game placeholder. */
    private static void renderRandomWheel(GuiGraphicsExtractor graphics) {
        float time = System.currentTimeMillis() / 1000f;
        // small question marks in the palette colors that drift and pulse
        int[] colors = {0xFFFF4D7A, 0xFF4FC9FF, 0xFFFFC24B, 0xFF59D98B, 0xFFB06BFF, 0xFFFF9A3D};
        for (int index = 0; index < 9; index++) {
            // Modular steps spread the nine marks over x 24–157 and y 30–151 without any random
            // source, so base positions stay fixed between frames; index 3 gives x 24 + 159 % 134
            // = 49 and y 30 + 111 % 122 = 141.
            float baseX = (24 + (index * 53) % 134);
            float baseY = (30 + (index * 37) % 122);
            float drawX = baseX + (float) Math.sin(time * 0.7 + index) * 7f;
            float drawY = baseY + (float) Math.cos(time * 0.6 + index * 1.3) * 7f;
            // Swings between 0.06 and 0.30 and is clamped to at least 0.08 below, so a mark never
            // vanishes completely.
            float alpha = 0.18f + 0.12f * (float) Math.sin(time + index);
            ColorUtil.drawCenteredText(graphics, "?", drawX, drawY, 16f + (index % 3) * 6f,
                    ColorUtil.withAlpha(colors[index % colors.length], Math.max(0.08f, alpha)), ColorUtil.FONT_REGULAR);
        }
        // the big question mark in the middle
        ColorUtil.drawCenteredText(graphics, "?", wheelSize / 2f, wheelSize / 2f, 40f, 0x22FFFFFF, ColorUtil.FONT_REGULAR);
        ColorUtil.drawCenteredText(graphics, "RANDOM", wheelSize / 2f, wheelSize / 2f + 34f, 10f, 0xFFBFC6D4, ColorUtil.FONT_REGULAR);
    }

    // ─────── Timer ───────

    private static void renderTimer(GuiGraphicsExtractor graphics) {
        // A negative value means no countdown is running, so no timer pill is drawn.
        long ms = SpinGame.getCollectMillisLeft();
        if (ms < 0) return;
        // Rounds up, so 9 001 ms shows "10s" and "0s" appears only at exactly zero.
        int secs = (int) Math.ceil(ms / (double) msPerSecond);
        boolean low = secs <= 10;
        float shake = 0f;
        // A short jolt fades from 2 px to 0 during the second after 10 s, when the pill turns red;
        // from 5 s the wobble grows from 0.4 px to 1.1 px at zero. For example, 9 500 ms gives a 1
        // px amplitude.
        if (ms <= 10000 && ms > 9000) shake = 2f * (ms - 9000) / 1000f;
        else if (ms <= 5000) shake = 0.4f + 0.7f * (1f - ms / 5000f);
        float time = System.currentTimeMillis() / 1000f;
        // The fast sine, at 55 radians per second, turns the amplitude into a sideways jitter of
        // the pill and its text.
        float dx = (float) (Math.sin(time * 55f) * shake);
        // Minutes appear from 60 s on, so 75 s shows "1:15" and 42 s shows "42s".
        String txt = secs >= 60 ? (secs / 60) + ":" + String.format("%02d", secs % 60) : secs + "s";
        float w = ColorUtil.measureText(txt, 10f, ColorUtil.FONT_REGULAR) + 20f;
        float x = wheelSize / 2f - w / 2f + dx;
        ColorUtil.fillRoundedRect(graphics, Math.round(x), 6, Math.round(w), 17, 8, low ? 0xF23A1416 : 0xE6121722);
        ColorUtil.drawCenteredText(graphics, txt, x + w / 2f, 14.5f, 10f, low ? 0xFFFF5C4D : 0xFFFFFFFF, ColorUtil.FONT_REGULAR);
    }

    /**
     * Maps 0 to 0 and 1 to 1, but rises above 1 (to about 1.1) before settling, which gives the
     * pop-in its bounce.
     */
    private static float easeOutBack(float p) {
        float overshoot = 1.70158f, coefficient = overshoot + 1f, shifted = p - 1f;
        return 1f + coefficient * shifted * shifted * shifted + overshoot * shifted * shifted;
    }

    // ─────── Winner confetti ───────

    /** Falling confetti squares plus a congratulations pop around the hub. */
    private static void renderConfetti(GuiGraphicsExtractor graphics, float cx, float cy, float R) {
        // A negative age means the finish time lies ahead of the clock, so nothing is drawn.
        float age = System.currentTimeMillis() - SpinGame.getLastFinishTime();
        if (age < 0) return;

        int pieces = 70;
        float dur = 2600f;
        for (int index = 0; index < pieces; index++) {
            // The seed in [0, 1) delays each piece's start by up to a quarter of the 2.6 s fall;
            // index 1 has seed 0.297 and starts about 193 ms after the finish.
            float seed = (index * 1297 % 1000) / 1000f;
            float t = age / dur - seed * 0.25f;
            // A piece is drawn only while its own progress t is between 0 and 1.
            if (t < 0 || t > 1) continue;
            // Horizontal spots range from 5 to about 175 px, and each piece falls from y −6 to 200
            // as t goes from 0 to 1 while fading out.
            float sx = (index * 73 % 100) / 100f * 172f + 5f;
            float driftX = (float) Math.sin(age / 240f + index) * 6f;
            float py = -6f + t * 206f;
            float alpha = 1f - t;
            int col = SpinGame.colorFor(index);
            // Sizes cycle with the index: widths 3–5 px and heights 2–3 px.
            float w = 3 + index % 3, h = 2 + index % 2;
            float prev = ColorUtil.globalAlpha;
            // Each piece's fade multiplies the alpha already in effect, such as renderHud's result
            // fade.
            ColorUtil.globalAlpha = prev * Math.max(0f, Math.min(1f, alpha));
            ColorUtil.fillRoundedRect(graphics, Math.round(sx + driftX), Math.round(py), Math.round(w), Math.round(h), 1, col);
            ColorUtil.globalAlpha = prev;
        }

        // The text pops in over 320 ms, scaling from 0.6 past 1.0 and back to 1.0 through
        // easeOutBack.
        float progress = Math.min(1f, age / 320f);
        float scale = 0.6f + 0.4f * easeOutBack(progress);
        Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        // Sits 0.42 R, about 34 px, above the wheel centre.
        pose.translate(cx, cy - R * 0.42f);
        pose.scale(scale);
        ColorUtil.drawCenteredText(graphics, "CONGRATULATIONS", 0.6f, 0.6f, 15f, 0xCC000000, ColorUtil.FONT_REGULAR);
        ColorUtil.drawCenteredText(graphics, "CONGRATULATIONS", 0f, 0f, 15f, 0xFFFFE24B, ColorUtil.FONT_REGULAR);
        pose.popMatrix();
    }

    // ─────── Winner label ───────

    private static void renderWinnerLabel(GuiGraphicsExtractor graphics, List<SpinGame.Entrant> entries, int n) {
        // The baseline at 195 puts the status line near the bottom of the 208 px panel.
        float cx = wheelSize / 2f, sy = 195;
        if (SpinGame.isResultReady()) {
            String lbl = "WINNER ";
            float wl = ColorUtil.measureText(lbl, 8.5f, ColorUtil.HEADING_FONT);
            // The name gets the panel width minus 20 px and the label width, so the label and name
            // together fit on one centred line.
            String w = truncateLabel(SpinGame.getWinnerName(), wheelSize - 20f - wl);
            float wn = ColorUtil.measureText(w, 12f, ColorUtil.FONT_REGULAR);
            // Centres the label and name as one pair, with the name starting right after the
            // label.
            float x = cx - (wl + wn) / 2f;
            ColorUtil.drawText(graphics, lbl, x, sy, 8.5f, 0xFF59D98B, ColorUtil.HEADING_FONT);
            ColorUtil.drawText(graphics, w, x + wl, sy, 12f, 0xFFFFFFFF, ColorUtil.FONT_REGULAR);
        } else if (SpinGame.isSpinning()) {
            ColorUtil.drawCenteredText(graphics, "Spinning\u2026", cx, sy, 10f, 0xFFD3D8E2, ColorUtil.FONT_REGULAR);
        } else if (SpinGame.isCollecting()) {
            ColorUtil.drawCenteredText(graphics, getEntryPrompt(), cx, sy, 9.5f, 0xFFE7EAF0, ColorUtil.FONT_REGULAR);
        } else {
            ColorUtil.drawCenteredText(graphics, n + " entries", cx, sy, 9.5f, dimTextColor, ColorUtil.HEADING_FONT);
        }
    }

    // ─────── '+' join-pop ───────

    private static void renderJoinPopup(GuiGraphicsExtractor graphics) {
        // The popup lives 2.2 s: it slides up 8 px during the first 220 ms with a cubic ease-out,
        // stays opaque until 1.7 s, then fades over 500 ms.
        long age = System.currentTimeMillis() - SpinGame.getLastEntryTime();
        String nm = SpinGame.getLastEntryName();
        if (nm == null || nm.isEmpty() || age > 2200) return;
        float progress = Math.min(1f, age / 220f);
        float out = age > 1700 ? 1f - (age - 1700) / 500f : 1f;
        float ease = 1f - (float) Math.pow(1f - progress, 3);
        float rise = (1f - ease) * 8f;
        String txt = "+ " + nm;
        float tw = ColorUtil.measureText(txt, 9f, ColorUtil.FONT_REGULAR);
        float w = tw + 18f, x = wheelSize / 2f - w / 2f, y = 28f + rise;
        float prev = ColorUtil.globalAlpha;
        ColorUtil.globalAlpha = prev * Math.max(0f, Math.min(1f, out));
        ColorUtil.fillRoundedRect(graphics, Math.round(x), Math.round(y), Math.round(w), 16, 8, 0xE6101722);
        ColorUtil.drawText(graphics, "+", x + 8f, y + 8f, 9.5f, 0xFF59D98B, ColorUtil.FONT_REGULAR);
        // Offset by the width of "+ " so the green plus and the white name read as one string.
        ColorUtil.drawText(graphics, nm, x + 8f + ColorUtil.measureText("+ ", 9f, ColorUtil.FONT_REGULAR), y + 8f, 9f, 0xFFFFFFFF, ColorUtil.FONT_REGULAR);
        ColorUtil.globalAlpha = prev;
    }

    /**
     * The hub circles, radius 19 and 17, cover the 17 px transparent hole at the centre of the
     * baked wheel.
     */
    private static void renderCenterHub(GuiGraphicsExtractor graphics, float cx, float cy) {
        ColorUtil.fillCircle(graphics, cx, cy, 19f, 0xFF11151F);
        ColorUtil.fillCircle(graphics, cx, cy, 17f, 0xFF1B2130);
        // Falls back to a gold coin with a dollar sign when no image is set or loading it failed.
        Identifier img = loadCenterTexture();
        if (img != null) {
            float s = 32f;
            // The image's original dimensions are given as the source size so the whole image maps
            // into the 32 px square.
            ColorUtil.drawTexture(graphics, img, Math.round(cx - s / 2f), Math.round(cy - s / 2f),
                    Math.round(s), Math.round(s), centerWidth, centerHeight);
        } else {
            ColorUtil.fillCircle(graphics, cx, cy, 13f, 0xFFFFC24B);
            ColorUtil.drawCenteredText(graphics, "$", cx, cy - 0.5f, 15f, 0xFF3A2B06, ColorUtil.FONT_REGULAR);
        }
    }

    // ─────── Center image picker ───────

    private static volatile boolean pickerRunning;

    /** Opens the OS file picker for the wheel's centre image. The native dialog blocks,
     *  so it runs off the render thread. */
    public static void chooseCenterImage() {
        // Only one dialog runs at a time; the flag is cleared in the finally block whatever the
        // outcome.
        if (pickerRunning) return;
        pickerRunning = true;
        Thread t = new Thread(() -> {
            try {
                String chosen;
                try (MemoryStack stack = MemoryStack.stackPush()) {
                    // A one-entry filter list is allocated on the LWJGL stack and flipped for
                    // reading; the stack memory is freed when the try block closes after the
                    // dialog returns.
                    PointerBuffer filters = stack.mallocPointer(1);
                    filters.put(stack.UTF8("*.png"));
                    filters.flip();
                    chosen = TinyFileDialogs.tinyfd_openFileDialog(
                            "Choose a PNG for the wheel center", "", filters, "PNG images", false);
                }
                // Null means the dialog was cancelled, and the settings stay as they were.
                if (chosen == null) return;
                byte[] bytes = Files.readAllBytes(Path.of(chosen));
                // Decoding first confirms the file is a readable image before the stored copy is
                // overwritten; a decode error lands in the catch and changes nothing.
                try (NativeImage check = NativeImage.read(bytes)) {
                    if (check.getWidth() < 1) return;
                }
                Path dir = FabricLoader.getInstance().getConfigDir().resolve("tornevan");
                Files.createDirectories(dir);
                final Path dest = dir.resolve("wheel-center.png");
                // The setting points at this copy in the config folder rather than the original
                // file.
                Files.write(dest, bytes);
                // The settings and cache are changed on the client thread, where rendering reads
                // them.
                Minecraft.getInstance().execute(() -> {
                    ClientSettings.wheelImage = dest.toString();
                    ClientSettings.save();
                    cachedCenterPath = null; // forces a reload on the next render
                });
            } catch (Exception ex) {
            } finally {
                pickerRunning = false;
            }
        }, "Lethal wheel image picker");
        // A daemon thread, so an open dialog does not keep the game from exiting.
        t.setDaemon(true);
        t.start();
    }

    // ─────── Center image (circular, loaded + masked) ───────

    /** Read the configured center image (already circular after masking) or null. */
    private static Identifier loadCenterTexture() {
        // A missing or blank setting clears the texture and records "" as the cached path, so
        // later calls return at once.
        String path = ClientSettings.wheelImage == null ? "" : ClientSettings.wheelImage.trim();
        if (path.isEmpty()) { centerTexture = null; cachedCenterPath = ""; return null; }
        // The path is recorded before loading, so a file that fails to load caches null and is not
        // retried every frame.
        if (path.equals(cachedCenterPath)) return centerTexture;

        cachedCenterPath = path;
        try {
            byte[] bytes = Files.readAllBytes(Path.of(path));
            NativeImage img = NativeImage.read(bytes);
            // The dimensions are taken before masking and later passed as the source size when
            // drawing.
            centerWidth = img.getWidth();
            centerHeight = img.getHeight();
            applyCircleMask(img);
            // Each load registers under a new counter-based path.
            Identifier loc = Identifier.fromNamespaceAndPath("tornevan", "wheel/center_" + (++centerCounter));
            Minecraft.getInstance().getTextureManager().register(loc,
                    new DynamicTexture(() -> "Lethal wheel center", img));
            centerTexture = loc;
        } catch (Exception ex) {
            centerTexture = null;
        }
        return centerTexture;
    }

    /** Mask an image to a circle by fading out everything outside it (alpha = 0). */
    private static void applyCircleMask(NativeImage img) {
        int w = img.getWidth(), h = img.getHeight();
        // The radius is half the shorter side, so a non-square image keeps only its centred
        // circle.
        float cx = w / 2f, cy = h / 2f, r = Math.min(w, h) / 2f;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                float dx = x + 0.5f - cx, dy = y + 0.5f - cy;
                float d = (float) Math.sqrt(dx * dx + dy * dy);
                // keep is 1 inside r − 0.5, 0 beyond r + 0.5 and linear in between; a pixel
                // exactly at distance r keeps half its alpha.
                float keep = Math.max(0f, Math.min(1f, r - d + 0.5f)); // 1px soft edge
                // Fully kept pixels are skipped, so only the edge and the outside are rewritten.
                if (keep >= 1f) continue;
                int pixel = img.getPixel(x, y);
                // Scales only the top byte as alpha and leaves the lower 24 colour bits untouched.
                int alpha = Math.round(((pixel >>> 24) & 0xFF) * keep);
                img.setPixel(x, y, (pixel & 0x00FFFFFF) | (alpha << 24));
            }
        }
    }

    // ─────── Entry count ───────

    /** Rounded "N entries" pill with an icon. */
    private static void renderEntryCount(GuiGraphicsExtractor graphics, int n) {
        // Singular only for exactly one entrant.
        String label = n + (n == 1 ? " entry" : " entries");
        float tw = ColorUtil.measureText(label, 8.5f, ColorUtil.FONT_REGULAR);
        float w = tw + 22f;
        ColorUtil.fillRoundedRect(graphics, 8, 6, Math.round(w), 17, 8, 0xE6121722);
        ChatOverlay.drawIcon(graphics, 60402, 19.0f, 14.5f, 10f, 0xFFBFC6D4);
        ColorUtil.drawText(graphics, label, 27f, 14.5f, 8.5f, 0xFFFFFFFF, ColorUtil.FONT_REGULAR);
    }

    // ─────── Avatar (MC head face / platform logo / PFP image) ───────

    private static void renderAvatar(GuiGraphicsExtractor graphics, SpinGame.Entrant entrant, float cx, float cy, float s) {
        // Tries, in order, a matching online player's skin face, a tinted platform tile, a fetched
        // image for a valid name, then a grey tile, after a 1 px dark frame; sizes below 1 px draw
        // nothing.
        if (s < 1) return;
        int size = Math.round(s), x = Math.round(cx - size / 2f), y = Math.round(cy - size / 2f);
        ColorUtil.fillRoundedRect(graphics, x - 1, y - 1, size + 2, size + 2, 2, 0x66000000);

        // An online player's name → their skin face.
        PlayerSkin skin = findPlayerSkin(entrant.name);
        if (skin != null) {
            // If drawing the face throws, the avatar falls through to the other options.
            try {
                PlayerFaceExtractor.extractRenderState(graphics, skin, x, y, size);
                return;
            } catch (Exception ignored) { }
        }

        // Streaming platforms get a tinted tile with their logo.
        if (isStreamingPlatform(entrant.platform)) {
            int col = ChatOverlay.getPlatformColor(entrant.platform);
            ColorUtil.fillRoundedRect(graphics, x, y, size, size, 2, ColorUtil.blendColors(col, 0xFF0C0F16, 0.55f));
            ChatOverlay.drawIcon(graphics, ChatOverlay.getPlatformIcon(entrant.platform), cx, cy, size * 0.8f, col);
            return;
        }
        // Otherwise the avatar image for a Minecraft name, fetched by ChatAssetLoader.
        String url = avatarUrl(entrant.name);
        // While textureFor returns null, the grey placeholder tile is drawn instead.
        Identifier tex = url == null ? null : ChatAssetLoader.textureFor(url);
        if (tex != null) {
            ColorUtil.drawTexture(graphics, tex, x, y, size, size, ChatAssetLoader.widthOf(url), ChatAssetLoader.heightOf(url));
        } else {
            ColorUtil.fillRoundedRect(graphics, x, y, size, size, 2, 0xFF2B3346);
        }
    }

    private static boolean isStreamingPlatform(String platform) {
        // Needs an exact lowercase match; any other platform value falls through to the image
        // path.
        return "twitch".equals(platform) || "youtube".equals(platform) || "tiktok".equals(platform);
    }

    /** Resolve an online player's PlayerSkin by name (case-insensitive).
     *  Returns null off-server or with no match. */
    private static PlayerSkin findPlayerSkin(String name) {
        // Null or empty names can never match a player.
        if (name == null || name.isEmpty()) return null;
        Minecraft mc = Minecraft.getInstance();
        ClientPacketListener conn = mc.getConnection();
        // No connection means no player list, so null is returned.
        if (conn == null) return null;
        try {
            for (PlayerInfo info : conn.getOnlinePlayers()) {
                if (info.getProfile().name().equalsIgnoreCase(name)) return info.getSkin();
            }
        } catch (Exception ignored) { }
        return null;
    }

    /** Face image URL for a valid Minecraft name, or null for any other name. */
    private static String avatarUrl(String name) {
        if (name == null) return null;
        String trimmed = name.trim();
        // Only 1–16 letters, digits or underscores pass; "Steve" gets a URL while "some name"
        // returns null and nothing is fetched.
        if (!trimmed.matches("[A-Za-z0-9_]{1,16}")) return null;
        return System.getProperty("tornevan.avatarServer", "https://mc-heads.net") + "/avatar/" + trimmed + "/16.png";
    }

    // ─────── Prompt + pointer + label helpers ───────

    private static String getEntryPrompt() {
        // A non-blank custom label wins; otherwise the amount defaults to 1, giving "pay $1 to
        // enter".
        String custom = ClientSettings.wheelLabel == null ? "" : ClientSettings.wheelLabel.trim();
        if (!custom.isEmpty()) return custom;
        String amt = ClientSettings.wheelAmount == null || ClientSettings.wheelAmount.isBlank() ? "1" : ClientSettings.wheelAmount.trim();
        return "pay $" + amt + " to enter";
    }

    /** Filled triangle pointing down, widest at topY. */
    private static void renderPointer(GuiGraphicsExtractor graphics, float cx, float topY, float w, float h, int color) {
        // One 1 px row per unit of height, with the half-width shrinking linearly; for w 11 and h
        // 13 the first row is 11 px and the last is round(0.85) = 1 px, the minimum.
        int rows = Math.round(h);
        for (int r = 0; r < rows; r++) {
            float t = (float) r / rows;
            float hw = (w / 2f) * (1f - t);
            ColorUtil.fillRect(graphics, Math.round(cx - hw), Math.round(topY + r), Math.max(1, Math.round(hw * 2)), 1, color);
        }
    }

    /**
     * Drops one character at a time until the text plus an ellipsis fits at the 12 px size used
     * for the winner name; at least one character always stays, even if it still overflows.
     */
    private static String truncateLabel(String s, float maxW) {
        if (s == null) return "";
        if (ColorUtil.measureText(s, 12f, ColorUtil.FONT_REGULAR) <= maxW) return s;
        while (s.length() > 1 && ColorUtil.measureText(s + "\u2026", 12f, ColorUtil.FONT_REGULAR) > maxW) {
            s = s.substring(0, s.length() - 1);
        }
        return s + "\u2026";
    }

    /**
     * Same trimming as truncateLabel but measured at the 8 px size of the segment names.
     */
    private static String truncateSmallLabel(String s, float maxW) {
        if (s == null) return "";
        if (ColorUtil.measureText(s, 8f, ColorUtil.FONT_REGULAR) <= maxW) return s;
        while (s.length() > 1 && ColorUtil.measureText(s + "\u2026", 8f, ColorUtil.FONT_REGULAR) > maxW) {
            s = s.substring(0, s.length() - 1);
        }
        return s + "\u2026";
    }

    // ─────── Wheel texture (built via NativeImage) ───────

    private static void updateWheelTexture(int n) {
        // Rebuilds only when the entrant count changes or no texture exists; the previous wheel's
        // texture is released first.
        if (n == cachedSegments && wheelTexture != null) return;
        cachedSegments = n;
        if (wheelTexture != null) Minecraft.getInstance().getTextureManager().release(wheelTexture);
        try {
            NativeImage img = buildWheelImage(n);
            Identifier loc = Identifier.fromNamespaceAndPath("tornevan", "wheel/w_" + (++textureCounter));
            DynamicTexture tex = new DynamicTexture(() -> "Lethal wheel", img);
            Minecraft.getInstance().getTextureManager().register(loc, tex);
            wheelTexture = loc;
        } catch (Exception ex) {
            wheelTexture = null;
        }
    }

    /**
     * Pixels outside radius 124 or inside 17 are transparent. Segment 0 starts at angle 0,
     * pointing right, and indices grow clockwise because y runs downward.
     */
    private static NativeImage buildWheelImage(int n) {
        NativeImage img = new NativeImage(textureSize, textureSize, true);
        double center = textureSize / 2.0, radius = center - 4, seg = Math.PI * 2 / n;
        for (int y = 0; y < textureSize; y++) {
            for (int x = 0; x < textureSize; x++) {
                double dx = x + 0.5 - center, dy = y + 0.5 - center, d = Math.sqrt(dx * dx + dy * dy);
                if (d > radius || d < 17) { img.setPixel(x, y, 0x00000000); continue; }
                double ang = Math.atan2(dy, dx);
                if (ang < 0) ang += Math.PI * 2;
                // The % n keeps the index in range when ang lands exactly on 2π after rounding.
                int si = (int) (ang / seg) % n;
                int col = SpinGame.colorFor(si);
                double within = ang - si * seg;
                // Angular distance to the nearest boundary times the radius approximates the pixel
                // distance, so dividers stay about 2 px wide at every radius; the outer 5 px band
                // darkens to 72% and the next 4 px to 88%.
                double edge = Math.min(within, seg - within) * d;
                if (edge < 1.1) col = 0xFF0C1018;
                else if (d > radius - 5) col = scaleBrightness(col, 0.72f);
                else if (d > radius - 9) col = scaleBrightness(col, 0.88f);
                img.setPixel(x, y, col);
            }
        }
        return img;
    }

    /**
     * Alpha is kept and each channel is scaled; factors of 1 or less keep channels in 0–255, for
     * example 200 × 0.72 rounds to 144.
     */
    private static int scaleBrightness(int argb, float factor) {
        int alpha = argb >>> 24;
        int red = Math.round(((argb >> 16) & 0xFF) * factor);
        int green = Math.round(((argb >> 8) & 0xFF) * factor);
        int blue = Math.round((argb & 0xFF) * factor);
        return (alpha << 24) | (red << 16) | (green << 8) | blue;
    }

    /**
     * Shared placeholder list used only by the idle views.
     */
    private static final List<SpinGame.Entrant> emptyEntries = createPlaceholderEntries();

    // ─────── Center image (cached) ───────

    private static String cachedCenterPath;
    /**
     * Null when no image is set or the last load failed.
     */
    private static Identifier centerTexture;
    /**
     * The sizes start at 1 so a zero source size is never passed before an image loads.
     */
    private static int centerWidth = 1, centerHeight = 1, centerCounter;

    // ─────── Registration ───────

    /** Layout handle that lets the wheel be moved and resized; its size is the scaled wheel. */
    public static final HudLayout wheelHandle = new HudLayout() {
        @Override public String getLabel() { return "the Chat Games wheel"; }
        // Reports the on-screen size at the same scale renderAt draws with, so layout bounds match
        // what is drawn.
        @Override public float getWidth() { return wheelSize * SpinWheelHud.getScale(); }
        @Override public float getHeight() { return SpinWheelHud.getHeight() * SpinWheelHud.getScale(); }
        // Relative screen fractions, resolved to pixels in renderHud through resolveX and
        // resolveY.
        @Override public float getRelX() { return ClientSettings.wheelX; }
        @Override public float getRelY() { return ClientSettings.wheelY; }
        @Override public void setPosition(float fx, float fy) { ClientSettings.wheelX = fx; ClientSettings.wheelY = fy; }
        // Exposes only the user factor; baseScale is applied separately in SpinWheelHud.getScale.
        @Override public float getScale() { return ClientSettings.wheelScale; }
        @Override public void setScale(float size) { ClientSettings.wheelScale = size; }
        // Resets to horizontally centred, 20% down the screen, at the default scale.
        @Override public void resetLayout() { ClientSettings.wheelX = 0.5f; ClientSettings.wheelY = 0.2f; ClientSettings.wheelScale = 1.0f; }
        @Override public void render(GuiGraphicsExtractor graphics, float x, float y) { SpinWheelHud.renderAt(graphics, x, y); }
    };
}
