// Stand-in for the game's LayeredDraw (Minecraft is not served by any registry): a HUD layer drawn
// every frame.
package net.minecraft.client.gui;

import net.minecraft.client.DeltaTracker;

public class LayeredDraw {
    @FunctionalInterface
    public interface Layer {
        void render(GuiGraphics graphics, DeltaTracker deltaTracker);
    }
}
