/*
 * Full-screen status page that checks the updater and license state each tick and leaves once it
 * has nothing to show. While the update is READY, tick stays put. Once the license is no longer
 * outdated, it opens MainMenuScreen if the license is usable, or LicenseScreen once the status has
 * left CHECKING and OFFLINE; until then it keeps waiting. Rendering depends only on the wall clock
 * and openedAt: a 550 ms eased reveal clips and fades the frame in, and the gears and sparkles
 * animate until the update is ready.
 */
package com.tornevan.hud;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.joml.Matrix3x2fStack;

/**
 * Full-screen page shown while Lethal Client updates. Once the update is ready it
 * asks the user to restart Minecraft; otherwise it leaves for the main menu or the
 * license screen when no update is pending any more.
 */
public class LethalUpdateScreen extends Screen {

    /** When this page first opened — drives the entrance animation. */
    private final long openedAt = System.currentTimeMillis();

    public LethalUpdateScreen() {
        super(Component.literal("Lethal Client updating"));
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps a single-player game running behind this page.
        return false;
    }

    @Override
    public void tick() {
        // The update is ready: stay on this page.
        if (Updater.getState() == Updater.UpdateState.READY) {
            return;
        }
        // No update pending any more: go to the menu, or to the license screen once
        // the license status is known.
        if (!License.isOutdated()) {
            if (License.isUsable()) {
                minecraft.gui.setScreen(new MainMenuScreen());
            } else if (License.getStatus() != License.LicenseStatus.CHECKING
                    && License.getStatus() != License.LicenseStatus.OFFLINE) {
                // Passes a MainMenuScreen factory instead of a built screen.
                minecraft.gui.setScreen(new LicenseScreen(null, MainMenuScreen::new));
            }
        }
    }

    @Override
    public void extractRenderState(final GuiGraphicsExtractor g,
            final int mouseX, final int mouseY, final float partialTick) {
        final long ms = System.currentTimeMillis();
        // A READY update turns the frame green and stops the gears.
        final float menuScale = Math.min(
                this.width * 0.564F / 1036.0F,
                this.height * 0.94F / 518.0F);
        // Fits a 1036x518 frame to 56.4% of the width or 94% of the height, whichever is tighter.
        // A 640x360 screen gives min(0.348, 0.653) = 0.348, so pw ≈ 361 and ph ≈ 180.
        final float pw = 1036.0F * menuScale;
        final float ph = 518.0F * menuScale;
        // Fits a 620x330 body into the frame; with the numbers above, min(0.582, 0.547) = 0.547.
        final float scale = Math.min(pw / 620.0F, ph / 330.0F);
        final boolean ready = Updater.getState() == Updater.UpdateState.READY;
        final int accent = ready ? 0xFF34D07F : 0xFF1F74FF; // blue while working, green once ready

        // Entrance: the frame is revealed and fades in.
        final float open = 1.0F - (float) Math.pow(1.0F
                - Math.min(1.0F, (ms - this.openedAt) / 550.0F), 3.0);
        // open is a cubic ease-out from 0 to 1 over 550 ms. Alpha starts at 0.35 and reaches 1
        // once open passes 0.65, and it is reset to 1 at the end of the frame.
        ColorUtil.globalAlpha = Math.min(1.0F, 0.35F + open);

        final int x = Math.round((this.width - pw) / 2.0F);
        final int y = Math.round((this.height - ph) / 2.0F);
        final int w = Math.round(pw);
        final int h = Math.round(ph);
        // The corner radius scales with the frame (14 px at full size) but never drops below 4.
        final int r = Math.max(4, Math.round(14.0F * pw
                / 1036.0F));
        // Whole-frame clip reveal: the top is fixed and the clip grows downward.
        g.enableScissor(x - 6, y - 6, x + w + 6, y - 6 + Math.round((h + 12) * open));
        // Outward accent glow, pulsing.
        final float pulse = 0.5F + 0.5F * (float) Math.sin(ms / 420.0);
        // Four rings, each with border alpha divided by i, so the outermost is a quarter as strong
        // as the innermost; the pulse period is about 2.6 s.
        for (int i = 4; i >= 1; i--) {
            ColorUtil.fillRoundedBordered(g, x - i, y - i, w + 2 * i, h + 2 * i, r + i, 0x00000000,
                    ColorUtil.withAlpha(accent, (0.18F + 0.2F * pulse) / i));
        }
        ColorUtil.fillRoundedBordered(g, x, y, w, h, r, 0xF405070B, ColorUtil.withAlpha(accent, 0.75F));

        // The body — centered text inside the frame; the text rises into place with
        // the entrance.
        final Matrix3x2fStack p = g.pose();
        p.pushMatrix();
        // The origin moves to the screen centre, so all body coordinates below are offsets from
        // the middle of the frame.
        p.translate(this.width / 2.0F, this.height / 2.0F);
        p.scale(scale);
        // The gear pair — turning while working, motionless when done.
        final float t = (ms - this.openedAt) / 1000.0F;
        // Freezing gearT at 0 leaves both gears at their starting angles once ready.
        final float gearT = ready ? 0.0F : t;
        MaintenanceScreen.drawGear(g, -14.0F, -34.0F, 26.0F, 10, gearT * 1.1F, accent);
        // The smaller gear turns the opposite way and faster (1.9 against 1.1 per second of t),
        // and the 0.2 offset shifts its starting angle.
        MaintenanceScreen.drawGear(g, 26.0F, -6.0F, 15.0F, 8, -gearT * 1.9F + 0.2F,
                ColorUtil.blendColors(accent, 0xFFFFFFFF, 0.25F));
        // Orbiting sparkles (suppressed once the work is done).
        if (!ready) {
            for (int i = 0; i < 3; i++) {
                // Three sparkles 120° apart on an ellipse 48 wide and 26 tall, centred at (0,
                // -26), each brightening three times per orbit.
                final double orb = t * 2.2 + i * Math.PI * 2.0 / 3.0;
                final float ox = (float) Math.cos(orb) * 48.0F;
                final float oy = -26.0F + (float) Math.sin(orb) * 26.0F;
                ColorUtil.fillCircle(g, ox, oy, 1.8F, ColorUtil.withAlpha(accent,
                        0.35F + 0.5F * (float) (0.5 + 0.5 * Math.sin(orb * 3.0))));
            }
        }
        // The text starts 8 units lower and settles as open reaches 1.
        final float rise = (1.0F - open) * 8.0F;
        ColorUtil.drawCenteredText(g, "Lethal Client", 0, 34 + rise, 16, 0xFFF3F4F6, ColorUtil.HEADING_FONT);
        // Zero to three dots, cycling every 1.8 s (4 × 450 ms).
        final String dots = ".".repeat((int) ((ms / 450) % 4));
        if (ready) {
            ColorUtil.drawCenteredText(g, "Update ready", 0, 54 + rise, 11, 0xFF9BA1AC, ColorUtil.FONT_REGULAR);
            ColorUtil.drawCenteredText(g, "Restart Minecraft to finish.", 0, 70 + rise, 10, 0xFF5D6472,
                    ColorUtil.FONT_REGULAR);
        } else {
            ColorUtil.drawCenteredText(g, "Updating" + dots, 0, 54 + rise, 11, 0xFF9BA1AC, ColorUtil.FONT_REGULAR);
            ColorUtil.drawCenteredText(g, "Be back soon.", 0, 70 + rise, 10, 0xFF5D6472, ColorUtil.FONT_REGULAR);
        }
        // Placed 20 units above the frame's bottom edge: ph/2 is in screen pixels, and dividing by
        // scale converts it into the scaled space.
        ColorUtil.drawCenteredText(g, "Press Esc to go back", 0, ph / 2.0F / scale - 20, 10,
                0xFF5D6472, ColorUtil.LABEL_FONT);
        p.popMatrix();

        // The scissor and global alpha are reset so later drawing is unaffected.
        g.disableScissor();
        ColorUtil.globalAlpha = 1.0F;
    }
}
