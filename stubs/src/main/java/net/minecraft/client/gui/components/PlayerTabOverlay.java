/* Stand-in for Minecraft's PlayerTabOverlay: the tab list with its header and footer. */
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public class PlayerTabOverlay {
    private Component header;
    private Component footer;

    public void setHeader(Component c) { header = c; }
    public void setFooter(Component c) { footer = c; }
}
