// Stand-in for the game's NarrationElementOutput (Minecraft is not served by any registry).
package net.minecraft.client.gui.narration;

import net.minecraft.network.chat.Component;

public interface NarrationElementOutput {
    void add(NarratedElementType type, Component contents);
}
