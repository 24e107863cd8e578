/*
 * At the head of extractMenuBackground, draws the TitleScreenRenderer background sized to the
 * screen, then cancels vanilla's backdrop. The title screen itself is excluded. With a world
 * loaded or the renderer disabled, vanilla draws as usual.
 */
package com.tornevan.mixin;

import com.tornevan.hud.TitleScreenRenderer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Replaces the menu backdrop of every screen except the title screen with the
 * theme background while no world is loaded.
 */
@Mixin(Screen.class)
public abstract class ScreenMixin {

    @Inject(method = "extractMenuBackground(Lnet/minecraft/client/gui/GuiGraphicsExtractor;)V",
            at = @At("HEAD"), cancellable = true)
    private void lethal$menuBackground(GuiGraphicsExtractor g, CallbackInfo ci) {
        Screen self = (Screen) (Object) this;
        if (!TitleScreenRenderer.isEnabled() || Minecraft.getInstance().level != null
                || self instanceof TitleScreen) return;

        // The screen's own width and height are passed so the background covers the whole screen.
        TitleScreenRenderer.drawBackground(g, self.width, self.height);
        // Cancelling stops vanilla from drawing its backdrop over the one just drawn.
        ci.cancel();
    }

}
