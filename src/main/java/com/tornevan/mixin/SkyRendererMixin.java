/*
 * Gates several SkyRenderer methods on CustomSkyRenderer.isSkyActive. The sky disc and end sky hooks
 * draw the custom sky into the renderer's own target and then cancel. The remaining hooks only
 * cancel. When the custom sky is inactive, every vanilla method runs unchanged.
 */
package com.tornevan.mixin;

import com.tornevan.hud.CustomSkyRenderer;
import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.client.renderer.SkyRenderer;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Replaces the vanilla sky with the custom sky (see CustomSkyRenderer). */
@Mixin(SkyRenderer.class)
public abstract class SkyRendererMixin {

    /**
     * The renderer's own target is shadowed so the custom sky draws into the same target vanilla
     * would have used.
     */
    @Shadow @Final
    private RenderTarget renderTarget;

    // When a custom sky is active, draw it instead of the vanilla sky disc / end sky.
    @Inject(method = {"renderSkyDisc", "renderEndSky"}, at = @At("HEAD"), cancellable = true)
    private void tornevan$customSky(CallbackInfo ci) {
        // The handler takes only the CallbackInfo, so one method can serve two targets with
        // different parameters.
        if (CustomSkyRenderer.isSkyActive()) {
            CustomSkyRenderer.renderSky(renderTarget);
            ci.cancel();
        }
    }

    // When a custom sky is active, skip the rest of the vanilla sky so the
    // sunrise, sun/moon/stars, dark disc and end flash don't draw on top of it.
    @Inject(method = {"renderSunriseAndSunset", "renderSunMoonAndStars", "renderDarkDisc", "renderEndFlash"},
            at = @At("HEAD"), cancellable = true)
    private void tornevan$hideVanillaSky(CallbackInfo ci) {
        // Nothing is drawn here; skipping these methods is enough.
        if (CustomSkyRenderer.isSkyActive()) ci.cancel();
    }
}
