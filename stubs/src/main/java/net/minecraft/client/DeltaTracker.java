/* Stand-in for Minecraft's DeltaTracker. */
package net.minecraft.client;

public interface DeltaTracker {
    float getGameTimeDeltaPartialTick(boolean runsNormally);
    /**
     * Fixed at 1, unlike vanilla's timer.
     */
    default float getGameTimeDeltaTicks() { return 1f; }
    DeltaTracker ONE = b -> 1f;
}
