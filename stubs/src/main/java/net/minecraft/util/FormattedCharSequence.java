/* Stand-in for Minecraft's FormattedCharSequence: styled runs of text ready to draw. */
package net.minecraft.util;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

public interface FormattedCharSequence {
    record Run(String text, Style style) {}

    List<Run> runs();

    FormattedCharSequence EMPTY = List::of;

    static FormattedCharSequence composite(FormattedCharSequence first, FormattedCharSequence second) {
        List<Run> out = new ArrayList<>(first.runs());
        out.addAll(second.runs());
        return () -> out;
    }

    static FormattedCharSequence composite(FormattedCharSequence first, FormattedCharSequence second, FormattedCharSequence third) {
        return composite(composite(first, second), third);
    }

    /** Walks the code points in order; stops when the sink returns false. */
    default boolean accept(FormattedCharSink sink) {
        // Counts the index in code points across all runs, while Minecraft passes each text's own
        // char position, restarting per part, so indices differ after surrogates or joins.
        int i = 0;
        for (Run run : runs()) {
            for (int cp : run.text().codePoints().toArray()) {
                if (!sink.accept(i++, run.style(), cp)) return false;
            }
        }
        return true;
    }

    static FormattedCharSequence forward(String text, Style style) { return () -> List.of(new Run(text, style)); }

    static FormattedCharSequence of(Component c) {
        List<Run> out = new ArrayList<>();
        collect(c, Style.EMPTY, out);
        return () -> out;
    }

    private static void collect(Component c, Style parent, List<Run> out) {
        Style s = c.getStyle().applyTo(parent);
        if (!c.getContents().isEmpty()) out.add(new Run(c.getContents(), s));
        for (Component sib : c.getSiblings()) collect(sib, s, out);
    }
}
