/*
 * Passes the time value of each pong response to PingFpsHud at the head of handlePongResponse.
 * Nothing is cancelled, so vanilla handling continues unchanged.
 */
package com.tornevan.mixin;

import com.tornevan.hud.PingFpsHud;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.ping.ClientboundPongResponsePacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientPacketListener.class)
public class PongMixin {
    @Inject(method = "handlePongResponse", at = @At("HEAD"))
    private void lethal$pong(ClientboundPongResponsePacket packet, CallbackInfo ci) {
        PingFpsHud.recordPingSample(packet.time());
    }
}
