/* Stand-in for the HUD part of Minecraft's Gui (F1 hides it). */
package net.minecraft.client.gui;

public class Hud {
    private boolean hidden;
    private final net.minecraft.client.gui.components.PlayerTabOverlay tabList = new net.minecraft.client.gui.components.PlayerTabOverlay();
    public net.minecraft.client.gui.components.PlayerTabOverlay getTabList() { return tabList; }
    public boolean isHidden() { return hidden; }
    public void setHidden(boolean h) { hidden = h; }
}
