/*
 * Runs after vanilla fills the render state of any entity and rewrites the nametag when the entity
 * is invisible, is not an Avatar, and has a player that RankBadges.getCarryingPlayer resolves. If
 * the rider is the local player and Fake Name is on, the whole tag becomes a literal. Otherwise
 * the tag is decorated when RankBadges says the rider's badge is visible.
 */
package com.tornevan.mixin;

import com.tornevan.hud.ClientSettings;
import com.tornevan.hud.License;
import com.tornevan.hud.RankBadges;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Applies badges and Fake Name to the nametag of an invisible non-player
 * entity that belongs to a player - such an entity is not an Avatar and is
 * not covered by the player nametag mixin.
 */
@Mixin(EntityRenderer.class)
public abstract class EntityRendererMixin {

    @Inject(method = "extractRenderState(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/client/renderer/entity/state/EntityRenderState;F)V",
            at = @At("TAIL"))
    private void tornevan$carrierIcon(Entity entity, EntityRenderState state,
                                           float partialTicks, CallbackInfo ci) {
        // Avatars are left to AvatarRendererMixin, and visible entities are skipped as well.
        if (state.nameTag == null || entity instanceof Avatar || !entity.isInvisible()) return;
        boolean fakeSelf = ClientSettings.fakeName && License.isUsableState();
        // Both feature flags are checked before the rider lookup, so the lookup never runs when
        // neither feature can apply.
        if (!RankBadges.isStickerActive() && !fakeSelf) return;

        Player rider = RankBadges.getCarryingPlayer(entity);
        if (rider == null) return;
        // The whole tag is replaced, so no badge is added to the local player's tag in this case.
        if (fakeSelf && rider == Minecraft.getInstance().player) {
            // The tag shows the local player's name - show the faked name instead.
            state.nameTag = Component.literal(ClientSettings.fakeNameText);
            return;
        }
        if (RankBadges.isBadgeVisible(rider)) {
            state.nameTag = RankBadges.decorateName(state.nameTag, rider.getUUID());
        }
    }
}
