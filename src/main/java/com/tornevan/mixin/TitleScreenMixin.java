/*
 * The title screen's own hooks for TitleScreenRenderer (ScreenMixin leaves the title screen out):
 * while the scene is on it replaces the panorama, the bottom bar (name, gear and its flyout) is
 * drawn over the finished screen, and clicks reach handleClick before the buttons, with the same
 * width and height used for drawing.
 */
package com.tornevan.mixin;

import com.tornevan.hud.TitleScreenRenderer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.input.MouseButtonEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(TitleScreen.class)
public abstract class TitleScreenMixin {

    @Inject(method = "extractBackground(Lnet/minecraft/client/gui/GuiGraphicsExtractor;IIF)V",
            at = @At("HEAD"), cancellable = true)
    private void tornevan$scene(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        if (!TitleScreenRenderer.isEnabled()) return;
        Screen self = (Screen) (Object) this;
        TitleScreenRenderer.drawBackground(g, self.width, self.height);
        ci.cancel();
    }

    @Inject(method = "extractRenderState(Lnet/minecraft/client/gui/GuiGraphicsExtractor;IIF)V", at = @At("TAIL"))
    private void tornevan$bottomBar(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        Screen self = (Screen) (Object) this;
        TitleScreenRenderer.drawBottomBar(g, self.width, self.height);
    }

    @Inject(method = "mouseClicked(Lnet/minecraft/client/input/MouseButtonEvent;Z)Z", at = @At("HEAD"), cancellable = true)
    private void tornevan$click(MouseButtonEvent event, boolean doubleClick, CallbackInfoReturnable<Boolean> cir) {
        Screen self = (Screen) (Object) this;
        if (TitleScreenRenderer.handleClick(event.x(), event.y(), self.width, self.height)) cir.setReturnValue(true);
    }
}
