/*
 * Asks the player to confirm a staged payment, then either sends the stored command or just
 * returns to the parent screen. Each frame, extractRenderState computes a scale and offset that
 * fit a 1036×518 design frame into the window, draws in design coordinates and records the button
 * rectangles. mouseClicked maps the click back through the same scale and offset and tests it
 * against those rectangles, so hit-testing matches the last drawn frame. Escape cancels and Enter
 * confirms without the mouse.
 */
package com.tornevan.hud;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.joml.Matrix3x2fStack;

/**
 * Confirmation modal for a staged payment command. Pure UI: confirming dispatches the staged
 * command, cancelling does nothing; both return to the parent screen.
 *
 * <p>Laid out in a 1036×518 design frame, scaled to fit the window:
 <ul>
 *   <li>Dim overlay — translucent black</li>
 *   <li>Panel — 22 px corner, accent border, pulsing glow</li>
 *   <li>Header "Confirm payment" (30) + payee line (16, grey) + "$amount" (52, accent)</li>
 *   <li>"Confirm & Pay" — accent-tinted fill + accent border</li>
 *   <li>"Cancel (Esc)" — filled grey, grey border</li>
 * </ul>
 */
public class PaymentConfirmScreen extends Screen {

    private static final float DESIGN_WIDTH = 1036;
    private static final float DESIGN_HEIGHT = 518;

    private final Screen parent;
    private final String command;
    private final String recipient;
    private final long amount;
    /**
     * Start of the 300 ms fade-in; set at construction, so showing the same instance again doesn't
     * replay it.
     */
    private final long openTime = System.currentTimeMillis();
    /**
     * Scale and offsets are rewritten every frame and read by toDesignX/Y; before the first frame
     * they are 1 and 0.
     */
    private float scale = 1f;
    private float offsetX, offsetY;

    // Button geometry in design coordinates (hit-testing converts mouse → design first)
    private int confirmX, confirmY, confirmWidth, confirmHeight;
    /**
     * All button geometry is 0 until the first frame is drawn, so a click before then hits neither
     * button.
     */
    private int cancelX, cancelY, cancelWidth, cancelHeight;

    /**
     * @param parent    the screen to return to afterwards
     * @param command   the command to dispatch on confirm
     * @param recipient display name shown in "You're about to pay X"
     * @param amount    the amount shown as the hero amount
     */
    public PaymentConfirmScreen(Screen parent, String command, String recipient, long amount) {
        super(Component.literal("Confirm payment"));
        this.parent = parent;
        this.command = command;
        this.recipient = recipient;
        this.amount = amount;
    }

    /**
     * Returning false keeps the game running in single player while the modal is open.
     */
    @Override
    public boolean isPauseScreen() { return false; }

    /**
     * Both confirm paths, a left click on the button and Enter, end here; the screen switch
     * happens only after the send.
     */
    private void confirm() {
        // Dispatch the staged payment command, then return to the parent screen.
        PayCommandGuard.sendCommandUnchecked(command);
        minecraft.gui.setScreen(parent);
    }

    private void cancel() {
        minecraft.gui.setScreen(parent);
    }

    /** Converts a raw-pixel mouse X to design (card) coordinates. */
    private float toDesignX(double mx) { return (float) ((mx - offsetX) / scale); }

    /** Converts a raw-pixel mouse Y to design (card) coordinates. */
    private float toDesignY(double my) { return (float) ((my - offsetY) / scale); }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        long now = System.currentTimeMillis();
        // smoothstep eases 0 → 1 over 300 ms (150 ms gives 0.5); the overlay, panel and text all
        // fade with it.
        float open = smoothstep(Math.min(1f, (now - openTime) / 300f)); // 0.3 s fade-in

        int accent = AccentColors.accentColor();

        // ---- Dim overlay (black at 0.6, faded in) ----
        ColorUtil.fillRect(graphics, 0, 0, width, height, ColorUtil.withAlpha(0xFF000000, 0.60f * open));

        // Fit the design frame into 56.4% of the width and 94% of the height, centred.
        scale = Math.min(width * 0.564f / DESIGN_WIDTH, height * 0.94f / DESIGN_HEIGHT);

        // Example: a 960×540 window gives scale min(541.44/1036, 507.6/518) ≈ 0.523, a frame about
        // 541×271, and offsets about 209 and 135.
        offsetX = (width - DESIGN_WIDTH * scale) / 2.0f;
        offsetY = (height - DESIGN_HEIGHT * scale) / 2.0f;

        // The mouse is mapped into design space with this frame's scale, so hover tests match the
        // drawn buttons.
        float mdx = toDesignX(mouseX);
        float mdy = toDesignY(mouseY);

        Matrix3x2fStack m = graphics.pose();
        m.pushMatrix();
        m.translate(offsetX, offsetY);
        m.scale(scale);

        // Everything inside the frame fades through the shared alpha; it is set back to 1 before
        // the pose is popped.
        ColorUtil.globalAlpha = open;

        // ---- Panel: 22 px corner, accent border + pulsing ring glow ----
        float pulse = 0.5f + 0.5f * (float) Math.sin(now / 420.0);
        // Five outlines, drawn outermost first, each 2 px further out per step with alpha divided
        // by i, so the glow is brightest next to the panel; the pulse repeats about every 2.6 s.
        for (int i = 5; i >= 1; i--) {
            ColorUtil.fillRoundedBordered(graphics, -i * 2, -i * 2, 1036 + 4 * i, 518 + 4 * i, 22 + i, 0,
                    ColorUtil.withAlpha(accent, (0.14f + 0.16f * pulse) / i));
        }
        ColorUtil.fillRoundedBordered(graphics, 0, 0, 1036, 518, 22, 0xF405070B, ColorUtil.withAlpha(accent, 0.85f));

        float cx = 518; // 1036 / 2

        // ---- Header: "!" badge, title and payee line, all centred on the panel ----
        ColorUtil.fillCircle(graphics, cx, 150, 46, ColorUtil.withAlpha(accent, 0.16f));        // glow
        ColorUtil.fillCircle(graphics, cx, 150, 34, accent);                                     // badge
        ColorUtil.drawCenteredText(graphics, "!", cx, 150, 46, 0xFF11161F, ColorUtil.HEADING_FONT);
        ColorUtil.drawCenteredText(graphics, "Confirm payment", cx, 234, 30, 0xFFF3F4F6, ColorUtil.HEADING_FONT);
        ColorUtil.drawCenteredText(graphics, "You're about to pay " + recipient, cx, 274, 16, 0xFF9BA1AC, ColorUtil.FONT_LIGHT);

        // ---- Amount (52, accent) ----
        ColorUtil.drawCenteredText(graphics, "$" + PayCommandGuard.formatAmount(amount), cx, 332, 52, accent, ColorUtil.HEADING_FONT);

        // ---- Button band: two 300×54 buttons either side of the centre ----
        confirmWidth = 300; confirmHeight = 54;
        // Buttons sit 12 px either side of centre: confirm spans x 206–506, cancel 530–830, both
        // at y 408–462. These values are recomputed each frame and reused by mouseClicked.
        confirmX = (int) (cx - confirmWidth - 12); confirmY = 408;
        cancelWidth = 300; cancelHeight = 54;
        cancelX = (int) (cx + 12); cancelY = 408;

        // Hover changes only the fill colours: a different blend weight for confirm and a lighter
        // grey for cancel.
        boolean hc = isInside(mdx, mdy, confirmX, confirmY, confirmWidth, confirmHeight);
        boolean hx = isInside(mdx, mdy, cancelX, cancelY, cancelWidth, cancelHeight);
        // Confirm — accent-tinted fill (lighter on hover), accent border
        ColorUtil.fillRoundedBordered(graphics, confirmX, confirmY, confirmWidth, confirmHeight, 12,
                ColorUtil.blendColors(accent, 0xFF000000, hc ? 0.08f : 0.22f), accent);
        ColorUtil.drawCenteredText(graphics, "Confirm & Pay", confirmX + confirmWidth / 2f,
                confirmY + confirmHeight / 2f, 18, 0xFF11161F, ColorUtil.HEADING_FONT);
        // Cancel — filled grey, grey border
        ColorUtil.fillRoundedBordered(graphics, cancelX, cancelY, cancelWidth, cancelHeight, 12,
                hx ? 0xFF2A2F3A : 0xFF20242C, 0xFF3A4150);
        ColorUtil.drawCenteredText(graphics, "Cancel (Esc)", cancelX + cancelWidth / 2f,
                cancelY + cancelHeight / 2f, 18, 0xFFF3F4F6, ColorUtil.HEADING_FONT);

        ColorUtil.globalAlpha = 1f;
        m.popMatrix();
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Only the left button is handled; other buttons, and clicks outside both rectangles, go
        // to the default handling.
        if (event.button() == 0) {
            float mx = toDesignX(event.x());
            float my = toDesignY(event.y());
            if (isInside(mx, my, confirmX, confirmY, confirmWidth, confirmHeight)) {
                confirm(); return true;
            }
            if (isInside(mx, my, cancelX, cancelY, cancelWidth, cancelHeight)) {
                cancel(); return true;
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int key = event.key();
        // Escape is caught before super.keyPressed, so it always leaves through cancel back to the
        // parent.
        if (key == InputConstants.KEY_ESCAPE) { cancel(); return true; }
        // Enter and keypad Enter both confirm
        if (key == InputConstants.KEY_RETURN || key == InputConstants.KEY_NUMPADENTER) { confirm(); return true; }
        return super.keyPressed(event);
    }

    /**
     * Half-open rectangle: the left and top edges count as inside, the right and bottom edges
     * don't.
     */
    private static boolean isInside(float mx, float my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /**
     * Cubic ease with zero slope at both ends; it expects t in 0–1, and the caller caps t at 1.
     */
    private static float smoothstep(float t) {
        return t * t * (3f - 2f * t);
    }
}
