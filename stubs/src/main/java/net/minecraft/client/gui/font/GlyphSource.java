/* Stand-in for Minecraft's glyph source: the font that a FontDescription resolved to, drawn with an AWT font. */
package net.minecraft.client.gui.font;

import net.minecraft.network.chat.FontDescription;

public record GlyphSource(FontDescription description, java.awt.Font awtFont) {}
