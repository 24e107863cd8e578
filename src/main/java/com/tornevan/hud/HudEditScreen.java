/*
 * Full-screen editor that draws one HudLayout at its resolved position over a dimmed grid and lets
 * the user drag it, change its scale, or reset it. The dragging flag and grab offsets link
 * mouseClicked, mouseDragged and mouseReleased. Position is stored as fractions of the free space,
 * which is the screen size minus the HUD size. Every change goes straight into the HudLayout, and
 * onClose calls ClientSettings.save before returning to the parent screen.
 */
package com.tornevan.hud;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Position editor for a single HUD: drag to move it, scroll or -/+ to size it,
 * Reset resets its layout, Esc or Done saves.
 */
public class HudEditScreen extends Screen {
    private final Screen parent;
    private final HudLayout hud;
    /**
     * Set by a left-click on the HUD and cleared by any mouse release.
     */
    private boolean dragging;
    /**
     * The grab point inside the HUD, kept so the HUD doesn't jump to the cursor when dragging
     * starts.
     */
    private double dragOffsetX;
    private double dragOffsetY;

    public HudEditScreen(Screen parent, HudLayout hud) {
        super(Component.literal("Move " + hud.getLabel()));
        this.parent = parent;
        this.hud = hud;
    }

    @Override
    public boolean isPauseScreen() {
        // Returns false so the game keeps running behind the editor.
        return false;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // Dim world + light grid so the placement is easy to read
        ColorUtil.fillRect(g, 0, 0, width, height, 0x66000000);
        // One-pixel, low-alpha grid lines every 20 px in both directions.
        for (int x = 0; x < width; x += 20) {
            ColorUtil.fillRect(g, x, 0, 1, height, 0x10FFFFFF);
        }
        for (int y = 0; y < height; y += 20) {
            ColorUtil.fillRect(g, 0, y, width, 1, 0x10FFFFFF);
        }

        float cx = width / 2f;
        ColorUtil.fillRoundedRect(g, Math.round(cx - 150), 10, 300, 38, 10, 0xE60B0F18);
        ColorUtil.drawCenteredText(g, "Drag " + hud.getLabel() + " to move it", cx, 23,
                10f, 0xFFFFFFFF, ColorUtil.HEADING_FONT);
        ColorUtil.drawCenteredText(g, "Use - and + (or scroll) to resize  ·  Esc or Done to save", cx, 37,
                8.5f, 0xFF8A93A6, ColorUtil.FONT_REGULAR);

        // The real HUD in its current scale and position
        float x = hud.resolveX(width), y = hud.resolveY(height);
        float w = hud.getWidth(), h = hud.getHeight();
        // Rendered at the same resolveX/resolveY that isOverHud uses, so the visible HUD and its
        // hit area match.
        hud.render(g, x, y);

        // Selection frame: dashed border around the HUD, highlighted on hover/drag
        boolean hover = dragging || isOverHud(mouseX, mouseY);
        int edge = hover ? 0xFF4F9BFF : 0x99FFFFFF;
        // 3 px dashes every 6 px, drawn 3 px outside the HUD bounds on all four sides.
        for (int i = 0; i < w; i += 6) {
            ColorUtil.fillRect(g, Math.round(x + i), Math.round(y - 3), 3, 1, edge);
            ColorUtil.fillRect(g, Math.round(x + i), Math.round(y + h + 2), 3, 1, edge);
        }
        for (int i = 0; i < h; i += 6) {
            ColorUtil.fillRect(g, Math.round(x - 3), Math.round(y + i), 1, 3, edge);
            ColorUtil.fillRect(g, Math.round(x + w + 2), Math.round(y + i), 1, 3, edge);
        }

        // Bottom controls: size - / + , reset, done
        float by = height - 34;
        // These x offsets must match the hit ranges in mouseClicked exactly, or clicks will land
        // on the wrong control.
        drawButton(g, cx - 176, by, 26, 22, "-", mouseX, mouseY);
        ColorUtil.fillRoundedRect(g, Math.round(cx - 146), Math.round(by), 64, 22, 7, 0xE6111827);
        // Scale shown as a whole percentage, so a scale of 1.1 reads "Size 110%".
        ColorUtil.drawCenteredText(g, "Size " + Math.round(hud.getScale() * 100f) + "%",
                cx - 114, by + 11, 9f, 0xFFFFFFFF, ColorUtil.FONT_REGULAR);
        drawButton(g, cx - 78, by, 26, 22, "+", mouseX, mouseY);
        drawButton(g, cx - 44, by, 100, 22, "Reset", mouseX, mouseY);
        drawButton(g, cx + 62, by, 100, 22, "Done", mouseX, mouseY);
    }

    private void drawButton(GuiGraphicsExtractor g, float x, float y, int w, int h,
                            String label, int mouseX, int mouseY) {
        // A half-open range, the same convention mouseClicked uses.
        boolean hover = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        ColorUtil.fillRoundedBordered(g, Math.round(x), Math.round(y), w, h, 7,
                hover ? 0xFF1F74FF : 0xE6111827, hover ? 0xFF4F9BFF : 0xFF2A3550);
        ColorUtil.drawCenteredText(g, label, x + w / 2f, y + h / 2f, 9.5f, 0xFFFFFFFF, ColorUtil.HEADING_FONT);
    }

    private boolean isOverHud(double mx, double my) {
        float x = hud.resolveX(width), y = hud.resolveY(height);
        return mx >= x && mx < x + hud.getWidth() && my >= y && my < y + hud.getHeight();
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mx = event.x(), my = event.y();
        float cx = width / 2f;
        float by = height - 34;
        // The ranges mirror drawButton: - is cx-176..cx-150, + is cx-78..cx-52, Reset is
        // cx-44..cx+56 and Done is cx+62..cx+162. The size readout between them does nothing when
        // clicked.
        if (my >= by && my < by + 22) {
            if (mx >= cx - 176 && mx < cx - 150) {
                changeScale(-0.1);
                return true;
            }
            if (mx >= cx - 78 && mx < cx - 52) {
                changeScale(0.1);
                return true;
            }
            if (mx >= cx - 44 && mx < cx + 56) {
                hud.resetLayout();
                return true;
            }
            if (mx >= cx + 62 && mx < cx + 162) {
                onClose();
                return true;
            }
        }
        // Buttons are checked first, so a HUD lying under the button row can't be grabbed there.
        if (event.button() == 0 && isOverHud(mx, my)) {
            dragging = true;
            dragOffsetX = mx - hud.resolveX(width);
            dragOffsetY = my - hud.resolveY(height);
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
        if (dragging) {
            // Clamped to at least 1 to avoid dividing by zero when the HUD fills the screen. For
            // example, with a width of 400 and a HUD of 100, maxX is 300, and a cursor at 250 with
            // a grab offset of 50 stores 200 / 300 ≈ 0.667.
            float maxX = Math.max(1, width - hud.getWidth());
            float maxY = Math.max(1, height - hud.getHeight());
            hud.setPosition(
                    (float) Math.max(0, Math.min(1, (event.x() - dragOffsetX) / maxX)),
                    (float) Math.max(0, Math.min(1, (event.y() - dragOffsetY) / maxY)));
            return true;
        }
        return super.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Any button release ends the drag.
        dragging = false;
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // One notch of scrollY = ±1 changes the scale by ±0.1; the scroll is always consumed.
        changeScale(scrollY * 0.1);
        return true;
    }

    private void changeScale(double by) {
        // Rounds to tenths so repeated steps don't drift (1.0 + 0.1 stays 1.1), then clamps to
        // 0.5–2.5, so 2.5 + 0.1 stays 2.5.
        hud.setScale((float) Math.max(0.5, Math.min(2.5,
                Math.round((hud.getScale() + by) * 10) / 10.0)));
    }

    @Override
    public void onClose() {
        // Settings are saved before the parent screen comes back, and Esc also goes through this
        // method.
        ClientSettings.save();
        minecraft.gui.setScreen(parent);
    }
}
