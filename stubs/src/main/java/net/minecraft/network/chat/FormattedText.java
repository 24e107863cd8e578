/* Stand-in for Minecraft's FormattedText: walks styled text runs. */
package net.minecraft.network.chat;

import java.util.Optional;

public interface FormattedText {
    interface StyledContentConsumer<T> { Optional<T> accept(Style style, String text); }

    <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style parentStyle);
}
