/* Stand-in for Minecraft's ClientAsset: an asset id, and the texture kind of asset skins and capes use. */
package net.minecraft.core;

import net.minecraft.resources.Identifier;

public interface ClientAsset {
    Identifier id();

    /** A texture asset: {@code texturePath()} is what gets bound. */
    interface Texture extends ClientAsset {
        Identifier texturePath();
    }

    /** A texture that is a resource (or a registered texture) by id. */
    record ResourceTexture(Identifier id, Identifier texturePath) implements Texture {}
}
