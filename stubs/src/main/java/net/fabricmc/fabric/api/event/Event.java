/* Stand-in for Fabric API's Event: a list of registered callbacks that the stand-in game calls in order. */
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Event<T> {
    private final List<T> handlers = new CopyOnWriteArrayList<>();

    public void register(T handler) { handlers.add(handler); }
    public List<T> handlers() { return handlers; }
}
