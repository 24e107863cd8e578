/* Stand-in for Minecraft's ClientboundPongResponsePacket: the server hands the ping's time stamp back. */
package net.minecraft.network.protocol.ping;

import net.minecraft.network.protocol.Packet;

public record ClientboundPongResponsePacket(long time) implements Packet<Object> {}
