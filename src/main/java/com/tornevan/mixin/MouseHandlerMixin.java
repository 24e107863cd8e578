/*
 * Routes mouse look and scroll-wheel input through CameraZoom. The redirect replaces the player's
 * turn call inside turnPlayer. The scroll hook lets the zoom consume the wheel before vanilla sees
 * it.
 */
package com.tornevan.mixin;

import com.tornevan.hud.CameraZoom;

import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;
import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MouseHandler.class)
public class MouseHandlerMixin {

    // Mouse look normally turns the player. While freelooking it only
    // turns the detached camera; otherwise the turn is scaled by the zoom.
    @Redirect(method = "turnPlayer", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/player/LocalPlayer;turn(DD)V"))
    private void lethal$turn(LocalPlayer player, double dx, double dy) {
        if (CameraZoom.isFreelooking()) {
            // The player's own rotation is not changed while freelooking.
            CameraZoom.rotateCamera(dx, dy);
        } else {
            // Mouse movement is scaled by the inverse zoom; for example, a factor of 0.25 turns a
            // 40-unit move into 10.
            double s = CameraZoom.getInverseZoom();
            player.turn(dx * s, dy * s);
        }
    }

    // Outside screens, a scroll consumed by the zoom is not passed on to vanilla.
    @Inject(method = "onScroll", at = @At("HEAD"), cancellable = true)
    private void lethal$scroll(long window, double xOffset, double yOffset, CallbackInfo ci) {
        Minecraft mc = Minecraft.getInstance();
        // While a screen is open, scrolling always goes to vanilla.
        if (mc.gui.screen() != null) return;
        // The event is cancelled only when onScroll reports that it used the scroll.
        if (CameraZoom.onScroll(yOffset)) ci.cancel();
    }
}
