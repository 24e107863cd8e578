/* Stand-in for Minecraft's ClientPacketListener: the connection to the (stand-in) server. */
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;

public class ClientPacketListener {
    private final java.util.Map<java.util.UUID, PlayerInfo> playerInfo = new java.util.LinkedHashMap<>();

    public java.util.Collection<PlayerInfo> getOnlinePlayers() { return playerInfo.values(); }
    public PlayerInfo getPlayerInfo(java.util.UUID id) { return playerInfo.get(id); }
    /** A player joins the tab list (the server's player-info packet). */
    public PlayerInfo addPlayer(com.mojang.authlib.GameProfile profile) {
        return playerInfo.computeIfAbsent(profile.id(), k -> new PlayerInfo(profile));
    }

    /** How long the stand-in server takes to answer a packet, in ms (console `latency`). */
    public volatile long serverLatencyMs;
    /** The time stamp of the last pong handled. */
    public long lastPongTime = -1;

    /** A packet to the server; the stand-in server answers a ping with a pong that comes back on a later tick. */
    public void send(net.minecraft.network.protocol.Packet<?> packet) {
        if (packet instanceof net.minecraft.network.protocol.ping.ServerboundPingRequestPacket ping) {
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
            var pong = new net.minecraft.network.protocol.ping.ClientboundPongResponsePacket(ping.time());
            java.util.concurrent.CompletableFuture.delayedExecutor(serverLatencyMs, java.util.concurrent.TimeUnit.MILLISECONDS)
                    .execute(() -> mc.execute(() -> { if (mc.getConnection() == this) handlePongResponse(pong); }));
        }
    }

    public void handlePongResponse(net.minecraft.network.protocol.ping.ClientboundPongResponsePacket packet) {
        lastPongTime = packet.time();
    }

    /** What reached the server, in order ("/cmd" for commands). */
    public final List<String> sent = new ArrayList<>();

    public void sendCommand(String command) {
        for (ClientSendMessageEvents.AllowCommand h : ClientSendMessageEvents.ALLOW_COMMAND.handlers()) {
            if (!h.allowSendCommandMessage(command)) return;
        }
        sent.add("/" + command);
    }

    public void sendChat(String message) { sent.add(message); }
}
