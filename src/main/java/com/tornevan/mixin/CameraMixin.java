/*
 * Changes where the camera points and how wide it sees, driven by CameraZoom. Both setRotation
 * calls inside alignWithEntity go through one helper. While freelooking, that helper substitutes
 * the saved yaw and pitch, so the view stays put while the entity's own rotation is left alone.
 * The result of calculateFov is divided by the factor that CameraZoom.advanceZoom returns, which
 * is called once per FOV calculation.
 */
package com.tornevan.mixin;

import com.tornevan.hud.CameraZoom;

import net.minecraft.client.Camera;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Zoom narrows the FOV; freelook decouples the camera from the player. */
@Mixin(Camera.class)
public abstract class CameraMixin {

    /**
     * Shadowing lets the mixin call Camera's own setRotation from the redirect helper.
     */
    @Shadow protected abstract void setRotation(float yRot, float xRot);

    // Camera.alignWithEntity sets the rotation in two places (riding vs.
    // on-foot), so both calls are redirected.
    @Redirect(method = "alignWithEntity", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/Camera;setRotation(FF)V", ordinal = 0))
    private void lethal$freelookRiding(Camera camera, float yRot, float xRot) {
        lethal$rotate(yRot, xRot);
    }

    @Redirect(method = "alignWithEntity", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/Camera;setRotation(FF)V", ordinal = 1))
    private void lethal$freelook(Camera camera, float yRot, float xRot) {
        lethal$rotate(yRot, xRot);
    }

    private void lethal$rotate(float yRot, float xRot) {
        // While freelooking, the camera keeps its own saved rotation instead of the entity's.
        if (CameraZoom.isFreelooking()) {
            // The entity's yRot and xRot are ignored here, so moving the entity does not turn the
            // view.
            setRotation(CameraZoom.getSavedYaw(), CameraZoom.getSavedPitch());
        } else {
            setRotation(yRot, xRot);
        }
    }

    @Inject(method = "calculateFov", at = @At("RETURN"), cancellable = true)
    private void lethal$zoom(float partialTick, CallbackInfoReturnable<Float> cir) {
        // Divide the FOV by the current zoom factor.
        double factor = CameraZoom.advanceZoom();
        // Factors of 1.0 or less leave vanilla's FOV unchanged; for example, a factor of 4 turns a
        // 70-degree FOV into 17.5.
        if (factor > 1.0) {
            cir.setReturnValue((float) (cir.getReturnValue() / factor));
        }
    }
}
