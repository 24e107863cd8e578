/*
 * Rewrites the PlayerSkin returned by getSkin so it can carry a custom body texture, model type
 * and cape. For the local player, the skin comes from SkinManager and the cape from CapeManager.
 * For every other player, only a cape is looked up, through CapeSync by UUID and server URL.
 * Nothing changes unless License reports a usable state. The return value is replaced only when a
 * cape texture or an active custom skin applies; otherwise vanilla's skin is kept as is.
 */
package com.tornevan.mixin;

import com.tornevan.hud.CapeManager;
import com.tornevan.hud.CapeSync;
import com.tornevan.hud.License;
import com.tornevan.hud.SkinManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Swaps in a custom skin body and/or cape when one is active. */
@Mixin(AbstractClientPlayer.class)
public abstract class AbstractClientPlayerMixin {

    @Inject(method = "getSkin", at = @At("RETURN"), cancellable = true)
    private void tornevan$customCape(CallbackInfoReturnable<PlayerSkin> cir) {
        if (!License.isUsableState()) return;

        AbstractClientPlayer self = (AbstractClientPlayer) (Object) this;
        boolean you = self == Minecraft.getInstance().player;

        // The body and model are only swapped while a custom skin is active
        // for the local player; otherwise vanilla's values are kept.
        PlayerSkin skin = cir.getReturnValue();
        SkinManager.LocalSkin active = you ? SkinManager.getActiveSkin() : null;

        ClientAsset.Texture body = skin.body();
        PlayerModelType model = skin.model();
        if (active != null) {
            // The same identifier fills both fields of the ResourceTexture.
            body = new ClientAsset.ResourceTexture(active.getTextureId(), active.getTextureId());
            model = active.isSlim() ? PlayerModelType.SLIM : PlayerModelType.WIDE;
        }

        // Your own cape comes from the local manager; other players' capes come from CapeSync,
        // keyed by their UUID and the server URL.
        Identifier tex = you ? CapeManager.getActiveTexture()
                : CapeSync.getCapeTexture(self.getUUID(), License.getServerUrl());
        if (tex != null) {
            ClientAsset.ResourceTexture capeAsset = new ClientAsset.ResourceTexture(tex, tex);
            // A found cape goes into both the cape and elytra slots, so the elytra shows the same
            // image; the body and model chosen above are kept.
            cir.setReturnValue(new PlayerSkin(body, capeAsset, capeAsset, model, skin.secure()));
        } else if (active != null) {
            // With no cape but an active skin, vanilla's cape and elytra are carried over and only
            // the body and model change.
            cir.setReturnValue(new PlayerSkin(body, skin.cape(), skin.elytra(), model, skin.secure()));
        }
    }
}
