/* Stand-in for Minecraft's PlayerTabOverlay: the tab list with its header and footer. */
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public class PlayerTabOverlay {
    private Component header;
    private Component footer;

    public void setHeader(Component c) { header = c; }
    public void setFooter(Component c) { footer = c; }
    /** What the tab list shows above and below the players (the console prints them). */
    public Component getHeader() { return header; }
    public Component getFooter() { return footer; }
}
