/* Stand-in for Minecraft's TextureAtlasSprite (only passed as null here, to submitModelPart). */
package net.minecraft.client.renderer.texture;

public class TextureAtlasSprite {
}
