/* Stand-in for Minecraft's AbstractTexture. */
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public abstract class AbstractTexture implements AutoCloseable {
    /** The pixels the GUI stand-in draws from; null when the texture has none. */
    public abstract NativeImage image();
    @Override public void close() {}
}
