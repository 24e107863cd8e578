/* Stand-in for Fabric API's world-render events. */
package net.fabricmc.fabric.api.client.rendering.v1.level;

import net.fabricmc.fabric.api.event.Event;

public final class LevelRenderEvents {
    public interface AfterEntities { void afterEntities(LevelRenderContext context); }
    public static final Event<AfterEntities> AFTER_ENTITIES = new Event<>();
    private LevelRenderEvents() {}
}
