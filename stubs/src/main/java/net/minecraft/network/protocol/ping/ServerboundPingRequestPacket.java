/* Stand-in for Minecraft's ServerboundPingRequestPacket: a ping carrying the client's time stamp. */
package net.minecraft.network.protocol.ping;

import net.minecraft.network.protocol.Packet;

public record ServerboundPingRequestPacket(long time) implements Packet<Object> {}
