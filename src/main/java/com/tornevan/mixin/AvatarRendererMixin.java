/*
 * Adjusts player nametags in two render hooks. shouldShowName is forced true for your own avatar
 * in third person when badges or Fake Name are on, so a tag exists to change. extractRenderState
 * then rewrites state.nameTag after vanilla has filled it. Under Fake Name it puts a fixed literal
 * on your own tag; otherwise it decorates tags through RankBadges. Running at TAIL means the
 * second hook sees the name vanilla computed and only changes what is drawn.
 */
package com.tornevan.mixin;

import com.tornevan.hud.CapeSync;
import com.tornevan.hud.ClientSettings;
import com.tornevan.hud.License;
import com.tornevan.hud.RankBadges;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Avatar;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Shows your own nametag in third person, decorates player nametags through
 * {@link com.tornevan.hud.RankBadges#decorateName} and applies Fake Name
 * to your own tag.
 */
@Mixin(AvatarRenderer.class)
public abstract class AvatarRendererMixin {

    @Inject(method = "shouldShowName(Lnet/minecraft/world/entity/Avatar;D)Z",
            at = @At("RETURN"), cancellable = true)
    private void tornevan$showOwnName(Avatar avatar, double distanceToCameraSq,
                                           CallbackInfoReturnable<Boolean> cir) {
        // A tag vanilla already shows is left alone; this hook only turns a hidden tag on, never
        // off.
        if (cir.getReturnValue()) return;
        Minecraft mc = Minecraft.getInstance();
        // This applies only when the avatar is the local player and the camera is attached to that
        // player, so viewing through another entity does not qualify.
        if (avatar != mc.player || mc.getCameraEntity() != mc.player) return;
        if (!RankBadges.isActive() && !(ClientSettings.fakeName && License.isUsableState())) return;
        if (mc.options.getCameraType().isFirstPerson()) return;
        // A hidden HUD or an invisible player keeps the tag hidden, even in third person.
        if (mc.gui.hud.isHidden() || avatar.isInvisible()) return;
        cir.setReturnValue(true);
    }

    @Inject(method = "extractRenderState(Lnet/minecraft/world/entity/Avatar;Lnet/minecraft/client/renderer/entity/state/AvatarRenderState;F)V",
            at = @At("TAIL"))
    private void tornevan$nametagIcon(Avatar avatar, AvatarRenderState state,
                                           float partialTicks, CallbackInfo ci) {
        // A null nameTag means no tag will be drawn, so there is nothing to rewrite.
        if (state.nameTag == null) return;
        boolean self = avatar == Minecraft.getInstance().player;

        // Fake Name takes priority over badges for your own tag, because the return skips
        // decoration.
        if (self && ClientSettings.fakeName && License.isUsableState()) {
            // Display only - the real profile name is never touched.
            state.nameTag = Component.literal(ClientSettings.fakeNameText);
            return;
        }

        if (!RankBadges.isActive()) return;
        // Other players are decorated only when CapeSync reports a cape for their UUID.
        if (self || CapeSync.hasCape(avatar.getUUID())) {
            state.nameTag = RankBadges.decorateName(state.nameTag, avatar.getUUID());
        }
    }
}
