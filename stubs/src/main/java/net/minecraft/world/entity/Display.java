/* Stand-in for Minecraft's Display entities; only the text display. */
package net.minecraft.world.entity;

import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public abstract class Display extends Entity {
    protected Display(UUID uuid) { super(uuid); }

    public static class TextDisplay extends Display {
        private Component text = Component.empty();
        /**
         * Fixed at 200 here with no setter, whereas in the game it comes from the entity's synced
         * data, defaulting to 200.
         */
        private int lineWidth = 200;
        private CachedInfo clientDisplayCache;

        public TextDisplay(UUID uuid) { super(uuid); }

        public Component getText() { return text; }
        public void setText(Component c) { text = c; clientDisplayCache = null; }
        public int getLineWidth() { return lineWidth; }

        /** The text split into lines and measured, worked out once until the text changes. */
        public CachedInfo cacheDisplay(LineSplitter splitter) {
            if (clientDisplayCache == null) clientDisplayCache = splitter.split(text, lineWidth);
            return clientDisplayCache;
        }

        @FunctionalInterface
        public interface LineSplitter { CachedInfo split(Component text, int maxWidth); }

        public record CachedInfo(List<CachedLine> lines, int width) {}

        public record CachedLine(FormattedCharSequence contents, int width) {}
    }
}
