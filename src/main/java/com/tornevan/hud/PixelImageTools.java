/*
 * Builds skin-layout images from a crop of a source image and stamps text into NativeImage pixels
 * with a built-in 5×7 font. buildFrame fills regions of a 64×32 grid, scaled by an integer factor,
 * through copyScaled and direct edge sampling. Both read through samplePixel, so out-of-range
 * coordinates repeat the border and every read is opaque. The text helpers measure with textWidth,
 * place glyphs with drawPixelText and draw each lit cell as a square through fillRect, which clips
 * to the image.
 */
package com.tornevan.hud;

import com.mojang.blaze3d.platform.NativeImage;

/**
 * Pixel tools: builds a player-skin-layout image from a cropped source image and draws text
 * in a small built-in bitmap font.
 */
public final class PixelImageTools {
    private PixelImageTools() {}

    public static final float CROP_ASPECT = 0.625f;

    /**
     * Builds a 64x32 skin-layout image (times an integer pixel scale) from the crop (x, y, w, h) of
     * {@code src}: front face at (1,1), a mirrored and darkened back at (12,1), the crop's edge pixels
     * stretched around them, and the whole crop at (22,0). All written pixels are opaque.
     */
    public static NativeImage buildFrame(
            NativeImage src, int x, int y, int w, int h) {
        // Integer pixel scale letting the face sit ~10 texels wide, clamped to 1..16
        int s = Math.max(1, Math.min(16, Math.round(w / 10f)));
        // Example: a 40 px wide crop gives s = 4 and a 256×128 image; every region below is in
        // units of s, so the layout is the same at any size.
        var out = new NativeImage(64 * s, 32 * s, true);
        // The front face is the crop squeezed or stretched to 10s by 16s at (s, s).
        copyScaled(src, x, y, w, h, out, s, s, 10 * s, 16 * s, false, 1f);    // front face
        // back face: mirrored and darkened
        copyScaled(src, x, y, w, h, out, 12 * s, s, 10 * s, 16 * s, true, 0.6f);
        // top row: the crop's top edge above the front, its bottom edge beside it
        for (int fx = 0; fx < 10 * s; fx++) {
            // Column fx maps back into the crop by integer division, e.g. with s = 4 and w = 40,
            // fx = 20 reads column x + 20.
            int atTop = samplePixel(src, x + fx * w / (10 * s), y);
            int atBot = samplePixel(src, x + fx * w / (10 * s), y + h - 1);
            for (int k = 0; k < s; k++) {
                // Each sample fills an s-tall column in the top s rows; the bottom edge is written
                // starting at column 11s.
                out.setPixel(s + fx, k, atTop);
                out.setPixel(11 * s + fx, k, atBot);
            }
        }
        // Side columns STRETCH the crop's left/right edge pixels across.
        for (int fy = 0; fy < 16 * s; fy++) {
            int left  = samplePixel(src, x,         y + fy * h / (16 * s));
            int right = samplePixel(src, x + w - 1, y + fy * h / (16 * s));
            for (int k = 0; k < s; k++) {
                // The left edge fills columns 0..s-1 beside the front face, and the right edge
                // fills columns 11s..12s-1 between the front and the back.
                out.setPixel(k,             s + fy, left);
                out.setPixel(11 * s + k,    s + fy, right);
            }
        }
        // the whole crop, slightly darkened
        copyScaled(src, x, y, w, h, out, 22 * s, 0, 24 * s, 22 * s, false, 0.9f);
        return out;
    }

    /** Copies {@code src} (x,y,w,h) into {@code dst} (dx,dy,dw,dh) with nearest sampling, optionally
     *  mirrored and/or shaded before the write. */
    private static void copyScaled(NativeImage src, int sx, int sy, int sw, int sh,
            NativeImage dst, int dx, int dy, int dw, int dh,
            boolean mirror, float shade) {
        // Destination pixels drive the loop, and each maps back to a source pixel by integer
        // division, so the crop can shrink or grow. Mirroring reverses the column order, e.g. with
        // dw = sw = 40 the first column reads sx + 39.
        for (int fy = 0; fy < dh; fy++)
            for (int fx = 0; fx < dw; fx++)
                dst.setPixel(dx + fx, dy + fy, shade(
                        samplePixel(src, sx + (mirror ? dw - 1 - fx : fx) * sw / dw, sy + fy * sh / dh),
                        shade));
    }

    private static int samplePixel(NativeImage img, int x, int y) {
        // Coordinates are clamped to the image, so the edge sampling in buildFrame and any crop
        // reaching past the border repeat the nearest edge pixel.
        x = Math.max(0, Math.min(img.getWidth() - 1, x));
        y = Math.max(0, Math.min(img.getHeight() - 1, y));
        // Setting the top byte makes every sample opaque whatever the source alpha.
        return img.getPixel(x, y) | 0xFF000000; // solid
    }

    /** Scales a colour's RGB by the shade factor (alpha untouched). */
    static int shade(int argb, float shade) {
        // A factor of 1 or more returns the colour unchanged, so shading only darkens.
        if (shade >= 1f) return argb;
        // Each channel is truncated, e.g. 0xFF804020 at 0.5 becomes 0xFF402010.
        int r = (int) (((argb >> 16) & 0xFF) * shade), g = (int) (((argb >> 8) & 0xFF) * shade), b = (int) ((argb & 0xFF) * shade);
        return (argb & 0xFF000000) | (r << 16) | (g << 8) | b;
    }

    /** Linear RGB blend; t=0 → {@code from}, t=1 → {@code to}, alpha forced opaque. */
    static int blend(int from, int to, float t) {
        // t is clamped to 0..1 and channels are truncated, so black to white at 0.5 gives 127 per
        // channel.
        t = Math.max(0, Math.min(1, t));
        int ar = (from >> 16) & 0xFF, ag = (from >> 8) & 0xFF, ab = from & 0xFF;
        int br = (to >> 16) & 0xFF, bg = (to >> 8) & 0xFF, bb = to & 0xFF;
        return 0xFF000000 | ((int) (ar + (br - ar) * t) << 16) | ((int) (ag + (bg - ag) * t) << 8) | (int) (ab + (bb - ab) * t);
    }

    /** 5x7 bitmap glyphs, one row-major bit string per character of {@link #GLYPH_CHARS}.
     *  Unknown chars draw blank. */
    private static final String GLYPH_CHARS =
            "0123456789:.$ABCDEFGHIKLMNOSTUWXJPQRVYZ_-!";
    /**
     * Entry i belongs to character i of GLYPH_CHARS, so both must keep the same order. Each string
     * holds 35 bits read as 7 rows of 5, with bit row*5+col for each row and column.
     */
    private static final String[] GLYPH_BITS = {
            "01110100011001110101110011000101110","00100011000010000100001000010001110",
            "01110100010000100010001000100011111","11111000100010000010000011000101110",
            "00010001100101010010111110001000010","11111100001111000001000011000101110",
            "00110010001000011110100011000101110","11111000010001000100010000100001000",
            "01110100011000101110100011000101110","01110100011000101111000010001001100",
            "00000011000110000000011000110000000","00000000000000000000000000110001100",
            "00100011111010001110001011111000100","01110100011000111111100011000110001",
            "11110100011000111110100011000111110","01110100011000010000100001000101110",
            "11100100101000110001100011001011100","11111100001000011110100001000011111",
            "11111100001000011110100001000010000","01110100011000010111100011000101111",
            "10001100011000111111100011000110001","01110001000010000100001000010001110",
            "10001100101010011000101001001010001","10000100001000010000100001000011111",
            "10001110111010110101100011000110001","10001110011010110011100011000110001",
            "01110100011000110001100011000101110","01111100001000001110000010000111110",
            "11111001000010000100001000010000100","10001100011000110001100011000101110",
            "10001100011000110101101011010101010","10001100010101000100010101000110001",
            "00111000100001000010000101001001100","11110100011000111110100001000010000",
            "01110100011000110001101011001001101","11110100011000111110101001001010001",
            "10001100011000110001100010101000100","10001100010101000100001000010000100",
            "11111000010001000100010001000011111","00000000000000000000000000000011111",
            "00000000000000011111000000000000000","00100001000010000100001000000000100"
    };

    /** Pixel width of {@code text} at {@code scale} (1 px gap between glyphs). */
    public static int textWidth(String text, int scale) {
        // Each glyph takes 6 columns (5 plus a gap) and the last gap is dropped, e.g. "AB" at
        // scale 2 is (12 - 1) × 2 = 22 px.
        return text.isEmpty() ? 0 : (text.length() * 6 - 1) * scale;
    }

    /** Blits {@code text} into {@code img} with its left edge at pixel x, top at y. */
    public static void drawPixelText(NativeImage img, String text, int x, int y, int scale, int color) {
        for (int i = 0; i < text.length(); i++) {
            // Lower-case input is upper-cased before lookup; characters missing from GLYPH_CHARS,
            // spaces included, give -1 and draw nothing.
            int g = GLYPH_CHARS.indexOf(Character.toUpperCase(text.charAt(i)));
            if (g >= 0) {
                String bits = GLYPH_BITS[g];
                for (int row = 0; row < 7; row++)
                    for (int col = 0; col < 5; col++)
                        if (bits.charAt(row * 5 + col) == '1')
                            fillRect(img, x + col * scale, y + row * scale, scale, scale, color);
            }
            // The pen moves 6 cells for every character, drawn or not, which matches textWidth.
            x += 6 * scale;
        }
    }

    /** Convenience: blit {@code text} horizontally centred on {@code cx}. */
    public static void drawPixelTextCentered(NativeImage img, String text, int cx, int y, int scale, int color) {
        // Uses integer halving, so 22 px of text centred on cx = 50 starts at 39.
        drawPixelText(img, text, cx - textWidth(text, scale) / 2, y, scale, color);
    }

    public static void fillRect(NativeImage img, int x, int y, int w, int h, int color) {
        // The loop bounds are clipped to the image, so a rectangle partly or wholly off the image
        // writes only the pixels inside it.
        for (int py = Math.max(0, y); py < Math.min(img.getHeight(), y + h); py++)
            for (int px = Math.max(0, x); px < Math.min(img.getWidth(), x + w); px++)
                img.setPixel(px, py, color);
    }
}
