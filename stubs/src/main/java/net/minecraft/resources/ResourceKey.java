/* Stand-in for Minecraft's ResourceKey: a registry name with an id; the same key is the same object. */
package net.minecraft.resources;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ResourceKey<T> {
    private static final Map<String, ResourceKey<?>> KEYS = new ConcurrentHashMap<>();
    private final String registry;
    private final Identifier identifier;

    private ResourceKey(String registry, Identifier identifier) {
        this.registry = registry;
        this.identifier = identifier;
    }

    /**
     * Takes the registry as a plain name, where Minecraft takes the registry's own key.
     */
    @SuppressWarnings("unchecked")
    public static <T> ResourceKey<T> create(String registry, Identifier identifier) {
        return (ResourceKey<T>) KEYS.computeIfAbsent(registry + " " + identifier, k -> new ResourceKey<>(registry, identifier));
    }

    public Identifier identifier() { return identifier; }
    @Override public String toString() { return "ResourceKey[" + registry + " / " + identifier + "]"; }
}
