// Stand-in for the game's NarratedElementType (Minecraft is not served by any registry).
package net.minecraft.client.gui.narration;

public enum NarratedElementType { TITLE }
