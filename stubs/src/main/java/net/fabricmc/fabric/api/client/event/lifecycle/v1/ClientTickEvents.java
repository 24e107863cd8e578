/* Stand-in for Fabric API's client tick events. */
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;

/**
 * Only the client-tick events are imitated here; Fabric API's class also has world-tick events.
 */
public final class ClientTickEvents {
    public interface EndTick { void onEndTick(Minecraft client); }
    public interface StartTick { void onStartTick(Minecraft client); }
    public static final Event<StartTick> START_CLIENT_TICK = new Event<>();
    public static final Event<EndTick> END_CLIENT_TICK = new Event<>();
    private ClientTickEvents() {}
}
