/* Stand-in for Minecraft's Button. */
package net.minecraft.client.gui.components;

import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.network.chat.Component;

public class Button extends AbstractButton {
    public interface OnPress { void onPress(Button button); }
    private final OnPress onPress;

    protected Button(int x, int y, int w, int h, Component message, OnPress onPress) {
        super(x, y, w, h, message);
        this.onPress = onPress;
    }

    public static Builder builder(Component message, OnPress onPress) { return new Builder(message, onPress); }

    @Override public void onPress(InputWithModifiers input) { onPress.onPress(this); }

    public static class Builder {
        private final Component message;
        private final OnPress onPress;
        private int x, y, w = 150, h = 20;

        Builder(Component message, OnPress onPress) { this.message = message; this.onPress = onPress; }
        public Builder pos(int nx, int ny) { x = nx; y = ny; return this; }
        public Builder size(int nw, int nh) { w = nw; h = nh; return this; }
        public Builder width(int nw) { w = nw; return this; }
        public Builder bounds(int nx, int ny, int nw, int nh) { return pos(nx, ny).size(nw, nh); }
        public Button build() { return new Button(x, y, w, h, message, onPress); }
    }
}
