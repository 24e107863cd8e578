/* Stand-in for Minecraft's text Style: font, colour and bold. */
package net.minecraft.network.chat;

public final class Style {
    public static final Style EMPTY = new Style(null, null, false);
    private final FontDescription font;
    private final Integer color;
    private final boolean bold;

    private Style(FontDescription font, Integer color, boolean bold) {
        this.font = font;
        this.color = color;
        this.bold = bold;
    }

    public Style withFont(FontDescription f) { return new Style(f, color, bold); }
    public Style withColor(int rgb) { return new Style(font, rgb & 0xFFFFFF, bold); }
    public Style withBold(boolean b) { return new Style(font, color, b); }
    public FontDescription getFont() { return font == null ? FontDescription.DEFAULT : font; }
    public TextColor getColor() { return color == null ? null : TextColor.fromRgb(color); }
    public boolean isBold() { return bold; }
    /** Fills what this style leaves unset from the parent's. */
    public Style applyTo(Style parent) {
        // A child style cannot turn bold off here, unlike Minecraft, where an explicit false
        // overrides a bold parent.
        return new Style(font != null ? font : parent.font, color != null ? color : parent.color, bold || parent.bold);
    }
}
