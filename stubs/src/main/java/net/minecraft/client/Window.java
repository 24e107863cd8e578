/* Stand-in for Minecraft's Window: a fixed-size window at GUI scale 2. */
package net.minecraft.client;

public class Window {
    public int getWidth() { return 960; }
    public int getHeight() { return 540; }
    public int getGuiScale() { return 2; }
    public int getGuiScaledWidth() { return getWidth() / getGuiScale(); }
    public int getGuiScaledHeight() { return getHeight() / getGuiScale(); }
}
