/* Stand-in for Minecraft's KeyboardHandler: only the clipboard, kept as text (there is no system clipboard). */
package net.minecraft.client;

public class KeyboardHandler {
    private String clipboard = "";

    public String getClipboard() { return clipboard; }
    public void setClipboard(String text) { clipboard = text; }
}
