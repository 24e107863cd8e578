/* Stand-in for Minecraft's TextDisplayEntityRenderState: the text display's lines, split and measured. */
package net.minecraft.client.renderer.entity.state;

import net.minecraft.world.entity.Display;

public class TextDisplayEntityRenderState extends DisplayEntityRenderState {
    public Display.TextDisplay.CachedInfo cachedInfo;
}
