/* Stand-in for Fabric API's chat/command send events. */
package net.fabricmc.fabric.api.client.message.v1;

import net.fabricmc.fabric.api.event.Event;

/**
 * Only ALLOW_COMMAND is imitated; Fabric API has more send events.
 */
public final class ClientSendMessageEvents {
    public interface AllowCommand { boolean allowSendCommandMessage(String command); }
    public static final Event<AllowCommand> ALLOW_COMMAND = new Event<>();
    private ClientSendMessageEvents() {}
}
