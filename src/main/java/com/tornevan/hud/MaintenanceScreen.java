/*
 * Holds a waiting screen while License reports maintenance, checking License on every tick. Once
 * maintenance ends and the client is usable, the first tick stamps backOnlineAt, which switches
 * the accent from amber to green, stops the gears and swaps the text. After 1200 more milliseconds
 * it opens MainMenuScreen. Layout uses the same 1036x518 panel fit and center-origin scaling as
 * the license screen, and each frame sets and then resets the shared ColorUtil.globalAlpha.
 */
package com.tornevan.hud;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.joml.Matrix3x2fStack;

/**
 * Shown while the client is under maintenance. Once maintenance is over
 * it switches to a "back online" look and opens the main menu again by
 * itself.
 */
public class MaintenanceScreen extends Screen {
    private static final int amberAccent = 0xFFF5A524;
    private static final int backOnlineColor = 0xFF34D07F;

    private final long openedAt = System.currentTimeMillis();
    /**
     * Zero means maintenance is still on. Once set it is never cleared, so the back-online look
     * persists until the switch.
     */
    private long backOnlineAt;

    public MaintenanceScreen() {
        super(Component.literal("Lethal Client maintenance"));
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void tick() {
        // Once maintenance has ended and the client is usable, show the
        // "back online" state briefly, then reopen the main menu.
        if (!License.isMaintenance() && License.isUsable()) {
            // The first qualifying tick only records the time; a later tick opens the menu once
            // more than 1200 ms have passed.
            if (backOnlineAt == 0) {
                backOnlineAt = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - backOnlineAt > 1200) {
                minecraft.gui.setScreen(new MainMenuScreen());
            }
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float tick) {
        long now = System.currentTimeMillis();
        // Same fit as the license panel: 56.4% of the width and 94% of the height, capped to the
        // 1036x518 aspect ratio.
        float menuScale = Math.min(this.width * 0.564f / 1036f, this.height * 0.94f / 518f);
        float pw = 1036f * menuScale;
        float ph = 518f * menuScale;
        float px = (this.width - pw) / 2f;
        float py = (this.height - ph) / 2f;
        float scale = Math.min(pw / 620f, ph / 330f);

        boolean back = backOnlineAt != 0;
        int accent = back ? backOnlineColor : amberAccent;
        float open = easeOutCubic(Math.min(1f, (now - openedAt) / 400f));
        ColorUtil.globalAlpha = open;

        int x = Math.round(px), y = Math.round(py);
        int w = Math.round(pw), h = Math.round(ph);
        int r = Math.max(4, Math.round(14f * pw / 1036f));
        // The glow pulses continuously with a period of 2π·420 ≈ 2.64 s, ranging from alpha 0.18
        // to 0.38 on the innermost ring.
        float pulse = 0.5f + 0.5f * (float) Math.sin(now / 420.0);
        for (int i = 4; i >= 1; i--) {
            ColorUtil.fillRoundedBordered(g, x - i, y - i, w + i * 2, h + i * 2, r + i, 0,
                    ColorUtil.withAlpha(accent, (0.18f + 0.20f * pulse) / i));
        }
        ColorUtil.fillRoundedBordered(g, x, y, w, h, r, 0xF405070B, ColorUtil.withAlpha(accent, 0.75f));

        Matrix3x2fStack p = g.pose();
        p.pushMatrix();
        p.translate(this.width / 2f, this.height / 2f);
        p.scale(scale);

        float t = (now - openedAt) / 1000f;
        // With spin at 0, the gears rest at angles 0 and 0.2 radians.
        float spin = back ? 0 : t;
        // Two gears turning in opposite directions; they stop once back online.
        drawGear(g, -14f, -34f, 26f, 10, spin * 1.1f, accent);
        // The smaller gear turns the opposite way and about 1.7 times faster.
        drawGear(g, 26f, -6f, 15f, 8, -spin * 1.9f + 0.2f, ColorUtil.blendColors(accent, 0xFFFFFFFF, 0.25f));

        // Three dots orbiting around the gears.
        for (int i = 0; i < 3; i++) {
            // Three dots sit 120° apart on a 48x26 ellipse centered at (0, -26). Each dot's
            // brightness cycles three times per orbit.
            double a = t * 2.2 + i * Math.PI * 2 / 3;
            float dx = (float) Math.cos(a) * 48f;
            float dy = -26f + (float) Math.sin(a) * 26f;
            ColorUtil.fillCircle(g, dx, dy, 1.8f, ColorUtil.withAlpha(accent, 0.35f + 0.5f * (float) (0.5 + 0.5 * Math.sin(a * 3))));
        }

        float rise = (1f - open) * 8f;
        if (back) {
            ColorUtil.drawCenteredText(g, "Lethal Client", 0, 34f + rise, 16f, 0xFFF3F4F6, ColorUtil.HEADING_FONT);
            ColorUtil.drawCenteredText(g, "Back online, opening...", 0, 54f + rise, 11f, 0xFF9BA1AC, ColorUtil.FONT_REGULAR);
        } else {
            ColorUtil.drawCenteredText(g, "Lethal Client", 0, 34f + rise, 16f, 0xFFF3F4F6, ColorUtil.HEADING_FONT);
            // Cycles through zero to three dots, advancing every 450 ms.
            String dots = ".".repeat((int) ((now / 450) % 4));
            ColorUtil.drawCenteredText(g, "Under maintenance" + dots, 0, 54f + rise, 11f, 0xFF9BA1AC, ColorUtil.FONT_REGULAR);
            ColorUtil.drawCenteredText(g, "It opens again by itself when it's back.",
                    0, 70f + rise, 10f, 0xFF5D6472, ColorUtil.FONT_REGULAR);

            // Under the text: a highlight sliding back and forth along a thin bar.
            int bw = 160, by = 88;
            ColorUtil.fillRoundedRect(g, -bw / 2, by, bw, 4, 2, 0xFF1A2333);
            float k = (float) (0.5 + 0.5 * Math.sin(t * 2.4));
            int seg = 44;
            // The 44-unit segment travels across the remaining 116 units and back, following the
            // sine.
            int sx = -bw / 2 + Math.round((bw - seg) * k);
            ColorUtil.fillRoundedRect(g, sx, by, seg, 4, 2, accent);
        }

        float bottom = ph / 2f / scale - 20f;
        ColorUtil.drawCenteredText(g, "Press Esc to go back", 0, bottom, 10f, 0xFF5D6472, ColorUtil.LABEL_FONT);

        p.popMatrix();
        ColorUtil.globalAlpha = 1f;
    }

    /**
     * A simple gear: teeth spaced around a body circle, rotated by angle,
     * with a dark hole in the middle.
     */
    static void drawGear(GuiGraphicsExtractor g, float cx, float cy, float radius, int teeth, float angle, int color) {
        Matrix3x2fStack p = g.pose();
        p.pushMatrix();
        p.translate(cx, cy);
        p.rotate(angle);
        // Example: radius 26 gives teeth 11 wide and 9 tall, starting at y = round(-30.95) = -31.
        int tw = Math.max(3, Math.round(radius * 0.42f));
        int th = Math.max(3, Math.round(radius * 0.36f));
        for (int i = 0; i < teeth; i++) {
            p.pushMatrix();
            p.rotate((float) (Math.PI * 2 * i / teeth));
            ColorUtil.fillRoundedRect(g, -tw / 2, Math.round(-radius - th * 0.55f), tw, th + 2, 1, color);
            p.popMatrix();
        }
        p.popMatrix();
        // The body and hole are drawn after the pop, at (cx, cy) in the outer coordinates; circles
        // look the same at any rotation.
        ColorUtil.fillCircle(g, cx, cy, radius * 0.86f, color);
        ColorUtil.fillCircle(g, cx, cy, radius * 0.38f, 0xFF05070B);
    }

    private static float easeOutCubic(float k) {
        return 1f - (float) Math.pow(1f - k, 3);
    }
}
