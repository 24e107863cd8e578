/*
 * Hooks the vanilla scoreboard sidebar in the Gui. At its head ScoreboardHud may draw its own
 * sidebar in place of vanilla's; otherwise ThemeRegion brackets the drawing, begin at the head and
 * end at the return. While ThemeRegion is active it takes the title fill (recorded as the header),
 * the body fill, the title (drawn with the player's face) and each line's name; the score numbers
 * stay vanilla's.
 */
package com.tornevan.mixin;

import com.tornevan.hud.ScoreboardHud;
import com.tornevan.hud.ThemeRegion;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.scores.Objective;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Gui.class)
public abstract class ScoreboardSidebarMixin {
    private static final String FILL = "Lnet/minecraft/client/gui/GuiGraphicsExtractor;fill(IIIII)V";
    private static final String TEXT = "Lnet/minecraft/client/gui/GuiGraphicsExtractor;text(Lnet/minecraft/client/gui/Font;Lnet/minecraft/network/chat/Component;IIIZ)V";

    @Inject(method = "displayScoreboardSidebar", at = @At("HEAD"), cancellable = true)
    private void tornevan$sidebarBegin(GuiGraphicsExtractor g, Objective objective, CallbackInfo ci) {
        // The replacement sidebar returns false on any error, and vanilla's is drawn instead.
        if (ScoreboardHud.isActive() && ScoreboardHud.renderSidebar(g, objective)) {
            ci.cancel();
            return;
        }
        ThemeRegion.begin(g);
    }

    @Inject(method = "displayScoreboardSidebar", at = @At("RETURN"))
    private void tornevan$sidebarEnd(GuiGraphicsExtractor g, Objective objective, CallbackInfo ci) {
        ThemeRegion.end(g);
    }

    // The title band.
    @Redirect(method = "displayScoreboardSidebar", at = @At(value = "INVOKE", target = FILL, ordinal = 0))
    private void tornevan$titleFill(GuiGraphicsExtractor g, int x0, int y0, int x1, int y1, int color) {
        if (ThemeRegion.isActive()) ThemeRegion.beginRegion(g, x0, y0, x1, y1, color);
        else g.fill(x0, y0, x1, y1, color);
    }

    // The body, drawn with the recorded title band.
    @Redirect(method = "displayScoreboardSidebar", at = @At(value = "INVOKE", target = FILL, ordinal = 1))
    private void tornevan$bodyFill(GuiGraphicsExtractor g, int x0, int y0, int x1, int y1, int color) {
        if (ThemeRegion.isActive()) ThemeRegion.fillRegion(g, x0, y0, x1, y1, color);
        else g.fill(x0, y0, x1, y1, color);
    }

    // The title carries the player's face.
    @Redirect(method = "displayScoreboardSidebar", at = @At(value = "INVOKE", target = TEXT, ordinal = 0))
    private void tornevan$title(GuiGraphicsExtractor g, Font font, Component text, int x, int y, int color, boolean shadow) {
        if (ThemeRegion.isActive()) ThemeRegion.drawTextWithHead(g, font, text, x, y, color, shadow);
        else g.text(font, text, x, y, color, shadow);
    }

    // Each line's name moves with the widened panel.
    @Redirect(method = "displayScoreboardSidebar", at = @At(value = "INVOKE", target = TEXT, ordinal = 1))
    private void tornevan$line(GuiGraphicsExtractor g, Font font, Component text, int x, int y, int color, boolean shadow) {
        if (ThemeRegion.isActive()) ThemeRegion.drawText(g, font, text, x, y, color, shadow);
        else g.text(font, text, x, y, color, shadow);
    }
}
