/* Stand-in for Minecraft's Component (chat/text tree). */
package net.minecraft.network.chat;

import java.util.List;

import net.minecraft.util.FormattedCharSequence;

public interface Component {
    String getContents();
    Style getStyle();
    List<Component> getSiblings();

    static MutableComponent literal(String text) { return new MutableComponent(text); }
    static MutableComponent translatable(String key, Object... args) { return new MutableComponent(key); }
    static MutableComponent empty() { return new MutableComponent(""); }

    default String getString() {
        StringBuilder sb = new StringBuilder(getContents());
        for (Component c : getSiblings()) sb.append(c.getString());
        return sb.toString();
    }

    default MutableComponent copy() {
        MutableComponent m = new MutableComponent(getContents()).setStyle(getStyle());
        for (Component c : getSiblings()) m.append(c.copy());
        return m;
    }

    default FormattedCharSequence getVisualOrderText() { return FormattedCharSequence.of(this); }
}
