/* Stand-in for Fabric Loader's ModOrigin: where the mod was loaded from. */
package net.fabricmc.loader.api.metadata;

import java.nio.file.Path;
import java.util.List;

public record ModOrigin(Kind kind, List<Path> paths) {
    public enum Kind { PATH, NESTED, UNKNOWN }
    public Kind getKind() { return kind; }
    public List<Path> getPaths() { return paths; }
}
