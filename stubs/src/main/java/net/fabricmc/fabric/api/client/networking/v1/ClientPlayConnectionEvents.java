/* Stand-in for Fabric API's connection events. */
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;

public final class ClientPlayConnectionEvents {
    /**
     * Sender is a plain Object here; Fabric passes a PacketSender.
     */
    public interface Join { void onPlayReady(ClientPacketListener handler, Object sender, Minecraft client); }
    public interface Disconnect { void onPlayDisconnect(ClientPacketListener handler, Minecraft client); }
    public static final Event<Join> JOIN = new Event<>();
    public static final Event<Disconnect> DISCONNECT = new Event<>();
    private ClientPlayConnectionEvents() {}
}
