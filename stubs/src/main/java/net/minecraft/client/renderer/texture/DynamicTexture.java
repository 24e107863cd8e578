/* Stand-in for Minecraft's DynamicTexture: a texture made from a NativeImage at run time. */
package net.minecraft.client.renderer.texture;

import java.util.function.Supplier;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture extends AbstractTexture {
    private final Supplier<String> label;
    private NativeImage pixels;
    public int uploads;

    public DynamicTexture(Supplier<String> label, NativeImage image) {
        this.label = label;
        this.pixels = image;
    }

    public DynamicTexture(Supplier<String> label, int width, int height, boolean clear) {
        this(label, new NativeImage(width, height, clear));
    }

    public NativeImage getPixels() { return pixels; }
    public void setPixels(NativeImage image) { pixels = image; }
    /**
     * This only counts calls, where Minecraft copies the pixels to the GPU.
     */
    public void upload() { uploads++; }
    @Override public NativeImage image() { return pixels; }
    @Override public String toString() { return label.get(); }
}
