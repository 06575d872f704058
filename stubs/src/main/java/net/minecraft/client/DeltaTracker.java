// Stand-in for the game's DeltaTracker (Minecraft is not served by any registry): the partial tick
// of the frame being drawn.
package net.minecraft.client;

@FunctionalInterface
public interface DeltaTracker {
    DeltaTracker ONE = runsNormally -> 1.0f;

    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
