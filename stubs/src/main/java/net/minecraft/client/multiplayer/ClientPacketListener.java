/* Stand-in for Minecraft's ClientPacketListener: the connection to the (stand-in) server. */
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;

public class ClientPacketListener {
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
