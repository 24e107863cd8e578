/* Stand-in for Minecraft's Component (chat/text tree). */
package net.minecraft.network.chat;

import java.util.List;

import net.minecraft.util.FormattedCharSequence;

public interface Component extends FormattedText {
    String getContents();
    Style getStyle();
    List<Component> getSiblings();

    static MutableComponent literal(String text) { return new MutableComponent(text); }
    /**
     * The key itself is kept as the text and the arguments are ignored, where Minecraft looks the
     * key up in the language and fills in the arguments.
     */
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

    @Override
    default <T> java.util.Optional<T> visit(StyledContentConsumer<T> consumer, Style parentStyle) {
        Style s = getStyle().applyTo(parentStyle);
        if (!getContents().isEmpty()) {
            java.util.Optional<T> r = consumer.accept(s, getContents());
            if (r.isPresent()) return r;
        }
        for (Component c : getSiblings()) {
            java.util.Optional<T> r = c.visit(consumer, s);
            if (r.isPresent()) return r;
        }
        return java.util.Optional.empty();
    }

    default FormattedCharSequence getVisualOrderText() { return FormattedCharSequence.of(this); }
}
