/* Stand-in for Fabric API's chat-receive events. */
package net.fabricmc.fabric.api.client.message.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.network.chat.Component;

/**
 * Only GAME is imitated; Fabric API's class also has chat-message events.
 */
public final class ClientReceiveMessageEvents {
    public interface Game { void onReceiveGameMessage(Component message, boolean overlay); }
    public static final Event<Game> GAME = new Event<>();
    private ClientReceiveMessageEvents() {}
}
