/*
 * Gates the game behind a license check and walks through a fixed sequence of stages: LOADING,
 * then optionally INTRO, then KEY entry or SUCCESS, then EXIT, and finally the next screen. tick()
 * advances the stage from elapsed time and License state. extractRenderState() recomputes the
 * panel layout every frame and rebuilds clickSpots, which mouseClicked() hit-tests in the same
 * center-origin, guiScale-divided coordinates. Every draw helper multiplies into the shared static
 * ColorUtil.globalAlpha and restores it afterwards. Key activation is asynchronous, and its result
 * is applied back on the client thread.
 */
package com.tornevan.hud;

import com.tornevan.TorneVanClient;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.joml.Matrix3x2fStack;

/**
 * The Lethal Client license gate, drawn centered inside a glowing panel.
 * It shows a loading spinner with a greeting, the first time only the
 * "LETHAL CLIENT" wordmark sliding in with a shine sweep, then either a
 * license key entry or a success checkmark before moving on.
 */
public class LicenseScreen extends Screen {
    /**
     * Font id used to draw the glyph code points below as single-character strings.
     */
    static final Identifier iconsExtra = ColorUtil.fontId("icons_extra");

    /**
     * Code points drawn through glyphFromCodepoint with the iconsExtra font.
     */
    static final int eyeClosedGlyph = 60058;
    static final int eyeGlyph = 60656;
    static final int keyGlyph = 60103;
    static final int lockGlyph = 60130;
    static final int checkGlyph = 59998;
    static final int warningGlyph = 59910;
    static final int extraGlyph = 61431;

    static final int accentColor = 0xFF1F74FF;
    static final int subtitleColor = 0xFF2A7BF0;
    static final int trackColor = 0xFF0D2347;
    static final int panelBorderColor = 0xF405070B;
    static final int textColor = 0xFFF3F4F6;
    static final int dimTextColor = 0xFF9BA1AC;
    static final int mutedTextColor = 0xFF5D6472;
    static final int errorColor = 0xFFFF5A5F;
    static final int backOnlineColor = 0xFF34D07F;

    /**
     * Durations in milliseconds, compared against stageElapsedMs() in tick() and the draw methods.
     */
    private static final long loadMinMs = 1700;
    private static final long introLoadMinMs = 2300;
    private static final long loadTimeoutMs = 15000;
    private static final long introHoldMs = 3000;
    private static final long successHoldMs = 1500;
    private static final long successFastHoldMs = 800;
    private static final long exitFadeMs = 380;

    /**
     * Screen restored by Esc or "Back to game", and also the fallback target when
     * successScreenFactory is null.
     */
    private final Screen parentScreen;
    private final Supplier<Screen> successScreenFactory;

    /**
     * stage and stageStartedAt change together through setStage(), so elapsed time restarts at
     * zero on every transition.
     */
    private Stage stage = Stage.LOADING;
    private long stageStartedAt = System.currentTimeMillis();
    /**
     * Never reset, so the 450 ms open fade runs once across all stages.
     */
    private final long openedAt = System.currentTimeMillis();
    private final boolean skipIntro;

    /**
     * Polled only through isDone() in tick(). The stage decision itself reads License.isActive(),
     * not this future's value.
     */
    private CompletableFuture<License.LicenseResult> validation;
    /**
     * Set only on the LOADING-to-SUCCESS path. It shortens the success hold to successFastHoldMs
     * and changes the heading to "Welcome back".
     */
    private boolean welcomeBack;

    /**
     * The predicate admits only ASCII letters, digits and '-'.
     */
    private final TextInputField keyInput = new TextInputField("", 40,
            cp -> (cp >= 'a' && cp <= 'z') || (cp >= 'A' && cp <= 'Z') || (cp >= '0' && cp <= '9') || cp == '-');
    private boolean keyVisible;
    /**
     * True while an activateKey call is pending. It blocks typing, key handling, Esc, resubmission
     * and the back link.
     */
    private boolean checking;
    /**
     * An empty string means no error. Any other text turns the field border red and shows a
     * warning line under the button.
     */
    private String statusMessage = "";
    /**
     * Start time of the field shake. It stays 0 until the first failed activation.
     */
    private long lastErrorAt;

    /**
     * Layout values written every frame by extractRenderState() and read by hover checks. pointerX
     * and pointerY are mouse coordinates relative to the screen center, divided by guiScale.
     */
    private float guiScale = 1f;
    private float originX;
    private float originY;
    private float panelWidth;
    private float panelHeight;
    private float pointerX;
    private float pointerY;
    /**
     * Rebuilt from scratch on each render, so only the controls drawn in the latest frame can be
     * clicked.
     */
    private final List<ClickSpot> clickSpots = new ArrayList<>();

    public LicenseScreen(Screen parent, Supplier<Screen> onSuccess) {
        super(Component.literal("Lethal Client License"));
        this.parentScreen = parent;
        this.successScreenFactory = onSuccess;
        // True when License reports the intro as not yet seen. In that case LOADING leads into
        // INTRO.
        this.skipIntro = !License.isIntroSeen();
    }

    @Override
    protected void init() {
        // init() runs again on every resize. This guard keeps activation from starting a second
        // time.
        if (validation == null && stage == Stage.LOADING) {
            this.validation = License.activateCurrentUser();
        }
    }

    @Override
    public boolean shouldCloseOnEsc() {
        // Esc is allowed only on the key form, only while no check is pending, and never when the
        // parent is the title screen.
        return stage == Stage.KEY && !checking && !(parentScreen instanceof TitleScreen);
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(parentScreen);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Milliseconds since the last setStage() call (or since construction).
     */
    private long stageElapsedMs() {
        return System.currentTimeMillis() - stageStartedAt;
    }

    private void setStage(Stage next) {
        this.stage = next;
        this.stageStartedAt = System.currentTimeMillis();
    }

    @Override
    public void tick() {
        // Worked example: with skipIntro set, validation done at 500 ms still waits until 2300 ms.
        // If validation never finishes, the screen moves on once t passes 15000 ms.
        long t = stageElapsedMs();
        switch (stage) {
            case LOADING: {
                boolean done = validation == null || validation.isDone();
                // Both a minimum display time and either a finished validation or the timeout must
                // hold before leaving LOADING.
                if (t >= (skipIntro ? introLoadMinMs : loadMinMs) && (done || t > loadTimeoutMs)) {
                    if (skipIntro) {
                        setStage(Stage.INTRO);
                    } else if (License.isActive()) {
                        welcomeBack = true;
                        setStage(Stage.SUCCESS);
                    } else {
                        enterKeyStage();
                    }
                }
                break;
            }
            case INTRO:
                if (t < introHoldMs) break;
                // The intro is marked seen only after its full 3000 ms hold has played.
                License.markIntroSeen();
                if (License.isActive()) {
                    setStage(Stage.SUCCESS);
                } else {
                    enterKeyStage();
                }
                break;
            case SUCCESS:
                // A found activation moves on after 800 ms; a fresh activation holds for 1500 ms.
                if (t < (welcomeBack ? successFastHoldMs : successHoldMs)) break;
                setStage(Stage.EXIT);
                break;
            case EXIT:
                // Switching only after exitFadeMs lets the fade-out in extractRenderState() reach
                // zero alpha first.
                if (t < exitFadeMs) break;
                minecraft.gui.setScreen(successScreenFactory != null ? successScreenFactory.get() : parentScreen);
                break;
        }
    }

    private void enterKeyStage() {
        // An outdated client goes straight to the update screen and never shows the key form.
        if (License.isOutdated()) {
            minecraft.gui.setScreen(new LethalUpdateScreen());
            return;
        }
        License.LicenseStatus status = License.getStatus();
        // NONE and CHECKING produce no visible message; every other status shows License's message
        // text.
        statusMessage = status == License.LicenseStatus.NONE || status == License.LicenseStatus.CHECKING
                ? "" : License.getStatusMessage();
        // Prefills the field with the stored key, so a rejected key can be edited rather than
        // retyped.
        keyInput.text = License.getLicenseKey();
        setStage(Stage.KEY);
    }

    private void submitKey() {
        // Guards against double submission from both Enter and the Activate button.
        if (checking) return;
        checking = true;
        statusMessage = "";
        // The callback can complete off the client thread. minecraft.execute() moves all
        // screen-field updates onto the client thread.
        License.activateKey(keyInput.text).thenAccept(result -> minecraft.execute(() -> {
            checking = false;
            if (result.isActive()) {
                License.markIntroSeen();
                setStage(Stage.SUCCESS);
            } else if (result.getStatus() == License.LicenseStatus.OUTDATED) {
                minecraft.gui.setScreen(new LethalUpdateScreen());
            } else {
                statusMessage = result.getMessage();
                // Restarts the 420 ms shake animation in drawKeyEntry().
                lastErrorAt = System.currentTimeMillis();
            }
        }));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        clickSpots.clear();

        // Fits a 1036x518 design panel into 56.4% of the width and 94% of the height. Example: at
        // 1920x1080, min(1.045, 1.960) = 1.045, giving a panel of about 1083x541. guiScale is then
        // min(1083/620, 541/330) ≈ 1.64.
        float menuScale = Math.min(this.width * 0.564f / 1036f, this.height * 0.94f / 518f);
        panelWidth = 1036f * menuScale;
        panelHeight = 518f * menuScale;
        originX = (this.width - panelWidth) / 2f;
        originY = (this.height - panelHeight) / 2f;
        guiScale = Math.min(panelWidth / 620f, panelHeight / 330f);
        // Same transform as the pose set up below, so hover tests compare against drawn positions.
        pointerX = (mouseX - this.width / 2f) / guiScale;
        pointerY = (mouseY - this.height / 2f) / guiScale;

        long t = stageElapsedMs();
        float alpha = 1f;
        if (stage == Stage.EXIT) {
            // Over the 380 ms EXIT stage, alpha eases from 1 to 0.
            alpha = 1f - easeOutCubic(Math.min(1f, t / (float) exitFadeMs));
        }
        // Fade the whole screen in when it opens.
        float open = easeOutCubic(Math.min(1f, (System.currentTimeMillis() - openedAt) / 450f));
        // globalAlpha is static state shared with every ColorUtil call. It is reset to 1 after
        // drawing so later screens render unfaded.
        ColorUtil.globalAlpha = alpha * open;
        // A soft accent glow around the panel.
        drawGlow(g);

        Matrix3x2fStack p = g.pose();
        p.pushMatrix();
        // From here on, drawing uses units centered on the screen and multiplied by guiScale.
        p.translate(this.width / 2f, this.height / 2f);
        p.scale(guiScale);

        switch (stage) {
            case LOADING: drawLoadingStage(g, t); break;
            case INTRO: drawIntro(g, t); break;
            case KEY: drawKeyEntry(g, t); break;
            case SUCCESS:
            // EXIT passes a large time so the success graphic stays at its settled final frame
            // while fading.
            case EXIT: drawSuccess(g, stage == Stage.EXIT ? 10000L : t); break;
        }

        p.popMatrix();
        ColorUtil.globalAlpha = 1f;
    }

    /**
     * Glow around the panel. Concentric rounded rects drawn outward from
     * the panel edge with a fading alpha make a soft halo, which pulses
     * during the intro.
     */
    private void drawGlow(GuiGraphicsExtractor g) {
        // Drawn before the pose is pushed, so these are raw screen pixels.
        int x = Math.round(originX), y = Math.round(originY);
        int w = Math.round(panelWidth), h = Math.round(panelHeight);
        // Corner radius scales with the panel: 14 at full design width, never below 4.
        int radius = Math.max(4, Math.round(14f * panelWidth / 1036f));
        // Pulse ranges 0 to 1, with a period of 2π·260 ≈ 1.63 s, and only in INTRO.
        float pulse = stage == Stage.INTRO ? 0.5f + 0.5f * (float) Math.sin(stageElapsedMs() / 260.0) : 0f;
        for (int i = 4; i >= 1; i--) {
            // Outer rings are fainter. At rest, ring 4 gets alpha 0.055 and ring 1 gets 0.22; at
            // peak pulse, ring 1 reaches 0.40.
            float a = (0.22f + 0.18f * pulse) / i;
            ColorUtil.fillRoundedBordered(g, x - i, y - i, w + i * 2, h + i * 2, radius + i, 0,
                    ColorUtil.withAlpha(accentColor, a));
        }
        // The panel itself drawn over the glow, its border brighter while pulsing.
        ColorUtil.fillRoundedBordered(g, x, y, w, h, radius, panelBorderColor,
                ColorUtil.blendColors(accentColor, 0xFFFFFFFF, 0.1f * pulse));
    }

    // 1. LOADING: a spinner ring above a greeting.
    private void drawLoadingStage(GuiGraphicsExtractor g, long t) {
        // The greeting fades in and rises 6 units over 500 ms, while the spinner shows at full
        // alpha from the start.
        float in = easeOutCubic(Math.min(1f, t / 500f));
        drawSpinner(g, 0, -26f, 22f, 1f);
        float rise = (1f - in) * 6f;
        float savedAlpha = ColorUtil.globalAlpha;
        ColorUtil.globalAlpha = savedAlpha * in;
        ColorUtil.drawCenteredText(g, "Hello", 0, 38f + rise, 11.5f, dimTextColor, ColorUtil.LABEL_FONT);
        ColorUtil.drawCenteredText(g, currentUserName(), 0, 54f + rise, 11.5f, subtitleColor, ColorUtil.HEADING_FONT);
        ColorUtil.globalAlpha = savedAlpha;
    }

    // 2. INTRO: the loader fades out, "LETHAL CLIENT" slides in letter by
    //    letter over an accent line with a shine sweep, then a small
    //    greeting appears before everything lifts away.
    private void drawIntro(GuiGraphicsExtractor g, long t) {
        float savedAlpha = ColorUtil.globalAlpha;
        final long barLeaveAt = 2550;
        final long barLeaveLen = 450;
        final long typeEnd = 1450;
        final float typeSize = 22f;

        // Part 1: the loading spinner and greeting fade out.
        float out = easeOutCubic(Math.min(1f, t / 350f));
        if (out < 1f) {
            ColorUtil.globalAlpha = savedAlpha * (1f - out);
            drawSpinner(g, 0, -26f, 22f * (1f - out * 0.6f), 1f);
            ColorUtil.drawCenteredText(g, "Hello", 0, 38f, 11.5f, dimTextColor, ColorUtil.LABEL_FONT);
            ColorUtil.drawCenteredText(g, currentUserName(), 0, 54f, 11.5f, subtitleColor, ColorUtil.HEADING_FONT);
        }

        // Part 2: each letter of "LETHAL CLIENT" slides down from above to
        // its rest spot with a fade, one staggered after the next.
        float leave = easeOutCubic(clamp01((t - barLeaveAt) / (float) barLeaveLen));
        float lift = -leave * 30f;
        float fade = 1f - leave;

        String text = "LETHAL CLIENT";
        float size = typeSize;
        float total = ColorUtil.measureText(text, size, ColorUtil.logoFont);
        // Letters are placed one by one from the left edge of the whole-string width, which
        // centers the wordmark.
        float x = -total / 2f;
        for (int i = 0; i < text.length(); i++) {
            String ch = text.substring(i, i + 1);
            long appearAt = 300 + i * 55L;
            float k = easeOutCubic(clamp01((t - appearAt) / 380f));
            ColorUtil.globalAlpha = savedAlpha * k * fade;
            // Each letter starts at y = -28 and eases down to its rest position at -14.
            ColorUtil.drawText(g, ch, x, -14f + (1f - k) * (-14f) + lift, size, textColor, ColorUtil.logoFont);
            x += ColorUtil.measureText(ch, size, ColorUtil.logoFont);
        }
        // The accent line grows out from the middle under the wordmark
        // while a shine dot sweeps across it and fades.
        float line = easeOutCubic(clamp01((t - 1000) / 600f));
        if (line > 0f) {
            // Half-width grows from 0 to half the wordmark width.
            int half = Math.round(total / 2f * line);
            ColorUtil.globalAlpha = savedAlpha * fade;
            // The left half fades from transparent at its outer edge toward full accent at the
            // center; the right half mirrors it.
            ColorUtil.fillHorizontalGradient(g, -half, Math.round(8f + lift), half, 2, ColorUtil.withAlpha(accentColor, 0f), accentColor);
            ColorUtil.fillHorizontalGradient(g, 0, Math.round(8f + lift), half, 2, accentColor, ColorUtil.withAlpha(accentColor, 0f));
            // The shine dot crosses the full width in 900 ms and fades out as it goes.
            float sweep = clamp01((t - 1000) / 900f);
            float sx = -total / 2f + total * sweep;
            ColorUtil.globalAlpha = savedAlpha * fade * (1f - sweep);
            ColorUtil.fillCircle(g, sx, 9f + lift, 3f, 0xFFBFD6FF);
        }
        // The greeting drops in once all the letters are on screen.
        float sub = easeOutCubic(clamp01((t - typeEnd) / 500f));
        ColorUtil.globalAlpha = savedAlpha * sub * fade;
        ColorUtil.drawCenteredText(g, "Welcome, " + currentUserName(), 0,
                30f + (1f - sub) * 6f + lift, 11.5f, dimTextColor, ColorUtil.LABEL_FONT);

        ColorUtil.globalAlpha = savedAlpha;
    }

    // 3. KEY: enter the license key.
    private void drawKeyEntry(GuiGraphicsExtractor g, long t) {
        float savedAlpha = ColorUtil.globalAlpha;
        // The form rises 24 units and fades in over 450 ms.
        float in = easeOutCubic(Math.min(1f, t / 450f));
        ColorUtil.globalAlpha = savedAlpha * in;
        float dy = (1f - in) * 24f;
        int top = Math.round(-98f + dy);

        ColorUtil.fillCircle(g, 0, top + 18, 18f, ColorUtil.withAlpha(accentColor, 0.16f));
        ColorUtil.drawCenteredText(g, glyphFromCodepoint(keyGlyph), 0, top + 18, 18f, subtitleColor, iconsExtra);
        ColorUtil.drawCenteredText(g, "Enter your license key", 0, top + 56, 15f, textColor, ColorUtil.HEADING_FONT);
        ColorUtil.drawCenteredText(g, "You only have to do this once on this PC.",
                0, top + 74, 10.5f, dimTextColor, ColorUtil.FONT_REGULAR);

        int shake = 0;
        long since = System.currentTimeMillis() - lastErrorAt;
        // Damped shake: a sine with about a 138 ms period and an amplitude of 7 that decays to 0
        // over 420 ms. Example: at 100 ms, sin(4.55)·7·0.76 ≈ -5.
        if (since < 420) {
            shake = Math.round((float) Math.sin(since / 22.0) * 7f * (1f - since / 420f));
        }
        int fw = 300;
        int fx = -fw / 2 + shake;
        int fy = top + 92;
        boolean bad = !statusMessage.isEmpty();
        drawTextField(g, keyInput, fx, fy, fw, 34, keyVisible, true,
                bad ? errorColor : accentColor, "LETHAL-XXXX-XXXX-XXXX-XXXX",
                () -> keyVisible = !keyVisible, clickSpots);

        int by = fy + 46;
        // Hover uses the pointer stored earlier in this frame, with the same bounds as the
        // Activate click spot.
        boolean hover = pointerX >= -fw / 2 && pointerX < fw / 2 && pointerY >= by && pointerY < by + 32;
        // The button is darkened while checking and lightened on hover.
        int fill = checking ? ColorUtil.blendColors(accentColor, 0xFF000000, 0.35f)
                : hover ? ColorUtil.blendColors(accentColor, 0xFFFFFFFF, 0.12f) : accentColor;
        ColorUtil.fillRoundedRect(g, -fw / 2, by, fw, 32, 8, fill);
        if (checking) {
            drawSpinner(g, -40, by + 16, 6f, 1f, 0xFFFFFFFF, 0x30FFFFFF);
            ColorUtil.drawText(g, "Checking...", -28, by + 16.5f, 12.5f, textColor, ColorUtil.HEADING_FONT);
        } else {
            ColorUtil.drawCenteredText(g, "Activate", 0, by + 16.5f, 12.5f, textColor, ColorUtil.HEADING_FONT);
            // No click spot is added while checking, so the button is inert then.
            clickSpots.add(new ClickSpot(-fw / 2, by, fw, 32, this::submitKey));
        }

        if (bad) {
            // The warning glyph sits 9 units to the left of the centered message.
            float w = ColorUtil.measureText(statusMessage, 10.5f, ColorUtil.LABEL_FONT);
            ColorUtil.drawCenteredText(g, glyphFromCodepoint(warningGlyph), -w / 2f - 9f, by + 52, 11f, errorColor, iconsExtra);
            ColorUtil.drawText(g, statusMessage, -w / 2f + 2f, by + 52, 10.5f, errorColor, ColorUtil.LABEL_FONT);
        }

        // Anchored 22 units above the panel bottom. Example: 541/2/1.64 ≈ 165, so the link sits at
        // y ≈ 143.
        float bottom = panelHeight / 2f / guiScale - 22f;
        boolean title = parentScreen instanceof TitleScreen;
        String quit = title ? "Quit Game" : "Back to game";
        float qw = ColorUtil.measureText(quit, 10.5f, ColorUtil.LABEL_FONT);
        boolean qh = Math.abs(pointerX) < qw / 2f + 4f && Math.abs(pointerY - bottom) < 9f;
        ColorUtil.drawCenteredText(g, quit, 0, bottom, 10.5f, qh ? textColor : mutedTextColor, ColorUtil.LABEL_FONT);
        clickSpots.add(new ClickSpot(Math.round(-qw / 2f - 4f), Math.round(bottom - 9f), Math.round(qw + 8f), 18, () -> {
            // On the title screen this stops the game; otherwise it returns to the parent unless a
            // check is pending.
            if (title) minecraft.stop(); else if (!checking) onClose();
        }));

        ColorUtil.globalAlpha = savedAlpha;
    }

    // 4. SUCCESS: checkmark pop and a greeting.
    private void drawSuccess(GuiGraphicsExtractor g, long t) {
        float savedAlpha = ColorUtil.globalAlpha;
        // Pop in past full size, then settle back.
        float pop = clamp01(t / 420f);
        float s = pop < 0.70f ? easeOutCubic(pop / 0.70f) * 1.12f
                : 1.12f - 0.12f * easeOutCubic((pop - 0.70f) / 0.30f);
        // The halo expands from 24 to 50 units over 700 ms while fading from 0.6 alpha to 0.
        float ring = clamp01(t / 700f);
        ColorUtil.globalAlpha = savedAlpha * (1f - ring) * 0.6f;
        ColorUtil.fillCircle(g, 0, -20f, 24f + ring * 26f, ColorUtil.withAlpha(accentColor, 0.35f));
        ColorUtil.globalAlpha = savedAlpha;
        ColorUtil.fillCircle(g, 0, -20f, 24f * s, accentColor);
        ColorUtil.drawCenteredText(g, glyphFromCodepoint(checkGlyph), 0, -20f, 26f * s, textColor, iconsExtra);

        // Text starts 200 ms after the checkmark and takes 400 ms to fade and rise into place.
        float txt = easeOutCubic(clamp01((t - 200) / 400f));
        ColorUtil.globalAlpha = savedAlpha * txt;
        ColorUtil.drawCenteredText(g, welcomeBack ? "Welcome back" : "Access granted",
                0, 24f + (1f - txt) * 6f, 14f, textColor, ColorUtil.HEADING_FONT);
        ColorUtil.drawCenteredText(g, currentUserName(), 0, 42f + (1f - txt) * 6f,
                11.5f, subtitleColor, ColorUtil.HEADING_FONT);
        ColorUtil.globalAlpha = savedAlpha;
    }

    /**
     * Text field with an eye toggle on the right side that shows or masks
     * the entered text.
     */
    static void drawTextField(GuiGraphicsExtractor g, TextInputField box, int x, int y, int w, int h,
                              boolean visible, boolean focused, int accent, String placeholder,
                              Runnable toggleEye, List<ClickSpot> spots) {
        ColorUtil.fillRoundedBordered(g, x, y, w, h, 8, 0xFF080B12, focused ? accent : 0xFF1F2738);
        float cy = y + h / 2f;
        // Leaves 50 units for the padding and the eye icon.
        float maxW = w - 50;

        if (box.text.isEmpty()) {
            ColorUtil.drawText(g, placeholder, x + 12, cy, 12f, mutedTextColor, ColorUtil.LABEL_FONT);
        }
        // Hidden text is replaced by one bullet per character.
        String shown = visible ? box.text : "\u2022".repeat(box.text.length());
        // Drops leading characters until the text fits, so the end being typed stays visible.
        while (!shown.isEmpty() && ColorUtil.measureText(shown, 13f, ColorUtil.LABEL_FONT) > maxW) {
            shown = shown.substring(1);
        }
        if (focused && box.allSelected && !shown.isEmpty()) {
            ColorUtil.fillRoundedRect(g, x + 10, Math.round(cy - 9f),
                    Math.round(ColorUtil.measureText(shown, 13f, ColorUtil.LABEL_FONT) + 4f), 18, 3, ColorUtil.withAlpha(accent, 0.45f));
        }
        if (!shown.isEmpty()) {
            ColorUtil.drawText(g, shown, x + 12, cy, 13f, 0xFFF3F4F6, ColorUtil.LABEL_FONT);
        }
        // The caret blinks on for 500 ms and off for 500 ms, and is hidden while everything is
        // selected. It always sits after the last shown character.
        if (focused && !box.allSelected && (System.currentTimeMillis() / 500) % 2 == 0) {
            int cx = Math.round(x + 13 + ColorUtil.measureText(shown, 13f, ColorUtil.LABEL_FONT));
            ColorUtil.fillRect(g, cx, Math.round(cy - 7f), 1, 14, 0xFFF3F4F6);
        }

        int ex = x + w - 22;
        ColorUtil.drawCenteredText(g, glyphFromCodepoint(visible ? eyeGlyph : eyeClosedGlyph),
                ex, cy, 15f, visible ? accent : dimTextColor, iconsExtra);
        // A 28-unit-wide hit area centered on the eye glyph, covering the field's full height.
        spots.add(new ClickSpot(ex - 14, y, 28, h, toggleEye));
    }

    /**
     * A spinner ring: a faint track of dots around a circle with a bright
     * trailing arc sweeping around it.
     */
    static void drawSpinner(GuiGraphicsExtractor g, float cx, float cy, float r, float alpha) {
        drawSpinner(g, cx, cy, r, alpha, accentColor, trackColor);
    }

    static void drawSpinner(GuiGraphicsExtractor g, float cx, float cy, float r, float alpha, int color, int track) {
        // Example: r = 22 gives dots of size 2.86 and 88 steps; small radii fall back to size 1.2
        // and 24 steps.
        float dot = Math.max(1.2f, r * 0.13f);
        int steps = Math.max(24, Math.round(r * 4f));
        for (int i = 0; i < steps; i++) {
            double ang = Math.PI * 2 * i / steps;
            ColorUtil.fillCircle(g, cx + (float) Math.cos(ang) * r, cy + (float) Math.sin(ang) * r,
                    dot, ColorUtil.withAlpha(track, alpha));
        }
        // One rotation every 950 ms, starting from the top of the circle (-π/2).
        double head = (System.currentTimeMillis() % 950) / 950.0 * Math.PI * 2 - Math.PI / 2;
        // The bright arc covers 30% of the dots, with each dot behind the head fading toward alpha
        // 0.15.
        int arc = Math.round(steps * 0.30f);
        for (int i = 0; i < arc; i++) {
            double ang = head - Math.PI * 2 * i / steps;
            float k = 1f - i / (float) arc;
            ColorUtil.fillCircle(g, cx + (float) Math.cos(ang) * r, cy + (float) Math.sin(ang) * r,
                    dot, ColorUtil.withAlpha(color, alpha * (0.15f + 0.85f * k)));
        }
    }

    static String glyphFromCodepoint(int codepoint) {
        // Character.toChars yields a surrogate pair for code points above U+FFFF.
        return new String(Character.toChars(codepoint));
    }

    private String currentUserName() {
        return minecraft.getUser().getName();
    }

    private static float easeOutCubic(float k) {
        // Expects k in [0,1], which callers ensure by clamping. Example: 0.5 gives 0.875.
        return 1f - (float) Math.pow(1f - k, 3);
    }

    private static float clamp01(float v) {
        return Math.max(0f, Math.min(1f, v));
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean doubled) {
        // Non-left clicks are swallowed, and all clicks return true, so nothing passes through to
        // other handlers.
        if (click.button() != 0) return true;
        // Same center-and-scale mapping used for pointerX and pointerY in extractRenderState().
        float x = (float) ((click.x() - this.width / 2f) / guiScale);
        float y = (float) ((click.y() - this.height / 2f) / guiScale);
        // Iterates a copy so an action that changes clickSpots cannot disturb the loop. The first
        // spot in draw order wins.
        for (ClickSpot spot : List.copyOf(clickSpots)) {
            if (spot.contains(x, y)) {
                spot.getAction().run();
                TorneVanClient.playClick();
                return true;
            }
        }
        return true;
    }

    @Override
    public boolean charTyped(CharacterEvent character) {
        if (stage == Stage.KEY && !checking) {
            // The error message clears only when appendText accepts the input.
            if (keyInput.appendText(character.codepointAsString())) statusMessage = "";
        }
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent key) {
        // Outside the key form, or while checking, every key is consumed and ignored.
        if (stage != Stage.KEY || checking) return true;
        // super.keyPressed() handles Esc, which is subject to shouldCloseOnEsc().
        if (key.isEscape()) return super.keyPressed(key);

        int k = key.key();
        if (key.isConfirmation()) {
            submitKey();
        } else if (k == InputConstants.KEY_BACKSPACE) {
            keyInput.deleteLast(key.hasControlDown());
        } else if (k == InputConstants.KEY_DELETE) {
            // Delete acts only when the whole text is selected.
            if (keyInput.allSelected) keyInput.deleteLast(true);
        } else if (key.isSelectAll()) {
            // Select-all does nothing visible on an empty field.
            keyInput.allSelected = !keyInput.text.isEmpty();
        } else if (key.isPaste()) {
            // Clipboard text is trimmed, then filtered by the field's predicate.
            keyInput.appendText(minecraft.keyboardHandler.getClipboard().trim());
            statusMessage = "";
        } else if (!key.isCopy() && !key.isCut()
                && (k == InputConstants.KEY_LEFT || k == InputConstants.KEY_RIGHT
                || k == InputConstants.KEY_HOME || k == InputConstants.KEY_END)) {
            // Navigation keys only drop the selection, since the caret always stays at the end.
            keyInput.allSelected = false;
        }
        return true;
    }

    private enum Stage { LOADING, INTRO, KEY, SUCCESS, EXIT }

    /**
     * A hit rectangle in center-origin, guiScale-divided units, paired with the action it runs.
     */
    static final class ClickSpot {
        private final int x;
        private final int y;
        private final int width;
        private final int height;
        private final Runnable action;

        ClickSpot(int x, int y, int width, int height, Runnable action) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.action = action;
        }

        public int getX() {
            return x;
        }

        public int getY() {
            return y;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public Runnable getAction() {
            return action;
        }

        boolean contains(float px, float py) {
            // Half-open bounds: the left and top edges hit, while the right and bottom edges miss.
            return px >= x && px < x + width && py >= y && py < y + height;
        }
    }
}
