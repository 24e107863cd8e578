/* Stand-in for the HUD part of Minecraft's Gui (F1 hides it). */
package net.minecraft.client.gui;

public class Hud {
    private boolean hidden;
    public boolean isHidden() { return hidden; }
    public void setHidden(boolean h) { hidden = h; }
}
