/* Stand-in for Fabric Loader's ModContainer, read from fabric.mod.json. */
package net.fabricmc.loader.api;

import net.fabricmc.loader.api.metadata.ModOrigin;

public record ModContainer(Metadata metadata, ModOrigin origin) {
    /**
     * Only the raw string here; Fabric's Version is also Comparable.
     */
    public record Version(String friendly) { public String getFriendlyString() { return friendly; } }
    public record Metadata(String id, Version version) {
        public String getId() { return id; }
        public Version getVersion() { return version; }
    }
    public Metadata getMetadata() { return metadata; }
    public ModOrigin getOrigin() { return origin; }
}
