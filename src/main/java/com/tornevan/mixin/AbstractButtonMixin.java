/*
 * Replaces the default sprite drawing of every button with a rounded panel while the title-screen
 * theme is enabled and no world is loaded. The hook runs at the head of extractDefaultSprite. It
 * picks fill and border colours from whether the widget is active and whether it is hovered or
 * focused, draws the panel through ColorUtil.fillRoundedBordered, and then cancels. With a world
 * loaded or the theme off, it returns before touching anything and the vanilla sprite is drawn as
 * usual.
 */
package com.tornevan.mixin;

import com.tornevan.hud.AccentColors;
import com.tornevan.hud.ColorUtil;
import com.tornevan.hud.TitleScreenRenderer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.AbstractWidget;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Replaces the vanilla button sprite with a rounded panel while no world is
 * loaded, using the GUI accent colour for the hovered state.
 */
@Mixin(AbstractButton.class)
public abstract class AbstractButtonMixin {

    @Inject(method = "extractDefaultSprite", at = @At("HEAD"), cancellable = true)
    private void lethal$rounded(GuiGraphicsExtractor graphics, CallbackInfo ci) {
        if (!TitleScreenRenderer.isEnabled() || Minecraft.getInstance().level != null) return;

        // The cast through Object is needed because the mixin class is not a subtype of
        // AbstractWidget at compile time; at runtime this is the button itself.
        AbstractWidget widget = (AbstractWidget) (Object) this;
        int x = widget.getX(), y = widget.getY();
        int w = widget.getWidth(), h = widget.getHeight();
        int accent = AccentColors.accentColor();
        boolean active = widget.isActive();
        boolean hovered = widget.isHoveredOrFocused();

        int fill;
        if (!active) {
            // Translucent dark tint for disabled buttons.
            fill = 0x66141720;
        } else if (hovered) {
            // Accent tint, not full brightness, so light text stays readable.
            fill = ColorUtil.mix(accent, 0.85f);
        } else {
            // Mostly opaque dark fill for the normal state.
            fill = 0xD91A1E29;
        }
        int border;
        if (!active) {
            // Faint white rim.
            border = 0x33FFFFFF;
        } else if (hovered) {
            border = accent;
        } else {
            // White rim at 25 % alpha.
            border = 0x40FFFFFF;
        }
        // The radius is half the height, capped at 10: a 20-pixel button gets 10 (fully round
        // ends), a 12-pixel one gets 6, and a 30-pixel one still gets 10.
        int radius = Math.min(h / 2, 10);

        ColorUtil.fillRoundedBordered(graphics, x, y, w, h, radius, fill, border);
        // Cancelling only after drawing keeps vanilla from drawing its sprite over the panel.
        ci.cancel();
    }
}
