/*
 * Stand-in for Minecraft's MouseHandler: outside screens, cursor movement piles up and turns the
 * player once per frame (turnPlayer); the scroll wheel goes to the open screen, else to the hotbar.
 */
package net.minecraft.client;

import net.minecraft.world.entity.player.Inventory;

public class MouseHandler {
    private final Minecraft minecraft;
    private double xpos, ypos;
    private double accumulatedDX, accumulatedDY;

    public MouseHandler(Minecraft minecraft) { this.minecraft = minecraft; }

    public double xpos() { return xpos; }
    public double ypos() { return ypos; }

    /** The cursor moved to (x, y) in window pixels; with no screen open the mouse is grabbed and turns the view. */
    public void onMove(long window, double x, double y) {
        if (minecraft.gui.screen() == null) {
            accumulatedDX += x - xpos;
            accumulatedDY += y - ypos;
        }
        xpos = x;
        ypos = y;
    }

    public void handleAccumulatedMovement() {
        turnPlayer(0);
    }

    private void turnPlayer(double movementTime) {
        double sensitivity = 0.5 * 0.6 + 0.2; // the default mouse sensitivity (100%)
        double f = sensitivity * sensitivity * sensitivity * 8.0;
        double dx = accumulatedDX * f, dy = accumulatedDY * f;
        accumulatedDX = 0;
        accumulatedDY = 0;
        if (minecraft.player != null) minecraft.player.turn(dx, dy);
    }

    public void onScroll(long window, double xOffset, double yOffset) {
        if (minecraft.gui.screen() != null) {
            minecraft.gui.screen().mouseScrolled(minecraft.mouseX, minecraft.mouseY, xOffset, yOffset);
        } else if (minecraft.player != null && yOffset != 0) {
            Inventory inventory = minecraft.player.getInventory();
            inventory.setSelectedSlot(Math.floorMod(inventory.getSelectedSlot() - (int) Math.signum(yOffset), 9));
        }
    }
}
