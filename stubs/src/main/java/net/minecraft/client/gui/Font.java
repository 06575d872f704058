// Stand-in for the game's Font (Minecraft is not served by any registry): a fixed-width font of
// 6 pixels per character and 9 pixels per line.
package net.minecraft.client.gui;

public class Font {
    public static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;

    public int width(String text) {
        return text.length() * CHAR_WIDTH;
    }
}
