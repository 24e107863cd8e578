/* Stand-in for Blaze3D's NativeImage: an ARGB pixel image kept in a BufferedImage. */
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;

import javax.imageio.ImageIO;

public class NativeImage implements AutoCloseable {
    private final BufferedImage image;

    /**
     * Ignores clear: a BufferedImage always starts zeroed, while the game's leaves its memory
     * unset when clear is false.
     */
    public NativeImage(int width, int height, boolean clear) {
        this.image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    }

    private NativeImage(BufferedImage image) { this.image = image; }

    public static NativeImage read(InputStream in) throws IOException {
        byte[] bytes = in.readAllBytes();
        if (bytes.length < 8 || (bytes[0] & 0xFF) != 0x89 || bytes[1] != 'P' || bytes[2] != 'N' || bytes[3] != 'G') {
            throw new IOException("Bad PNG Signature");
        }
        BufferedImage src = ImageIO.read(new ByteArrayInputStream(bytes));
        if (src == null) throw new IOException("Could not load image");
        BufferedImage argb = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_ARGB);
        argb.getGraphics().drawImage(src, 0, 0, null);
        return new NativeImage(argb);
    }

    public static NativeImage read(byte[] bytes) throws IOException { return read(new ByteArrayInputStream(bytes)); }

    public int getWidth() { return image.getWidth(); }
    public int getHeight() { return image.getHeight(); }
    public int getPixel(int x, int y) { return image.getRGB(x, y); }
    public void setPixel(int x, int y, int argb) { image.setRGB(x, y, argb); }
    public void fillRect(int x, int y, int w, int h, int argb) {
        for (int i = x; i < x + w; i++) for (int j = y; j < y + h; j++) setPixel(i, j, argb);
    }
    public void copyFrom(NativeImage other) {
        for (int x = 0; x < Math.min(getWidth(), other.getWidth()); x++)
            for (int y = 0; y < Math.min(getHeight(), other.getHeight()); y++) setPixel(x, y, other.getPixel(x, y));
    }

    public void writeToFile(Path path) throws IOException { ImageIO.write(image, "png", path.toFile()); }
    public BufferedImage bufferedImage() { return image; }
    /**
     * Does nothing, so the image stays usable; the game's frees its memory.
     */
    @Override public void close() {}
}
