/*
 * A non-interactive block of text lines drawn at a fixed spot, with colour and shadow set through
 * chained setters. While rendering, each line is cut to fit the width and the next one is placed
 * 10 px lower.
 */
package com.bradero.memorycatcher.client.ui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/**
 * 多行文本标签.
 * 每行占 10 像素; 超出宽度的行以 ".." 截断.
 */
public class MCLabel {

    private static final int LINE_HEIGHT = 10;

    private final int x;
    private final int y;
    private final int width;
    private final List<String> lines = new ArrayList<>();
    /**
     * Defaults to opaque white with a shadow.
     */
    private int color = 0xFFFFFFFF;
    private boolean shadow = true;

    public MCLabel(int x, int y, int width) {
        this.x = x;
        this.y = y;
        this.width = width;
    }

    public MCLabel setColor(int color) {
        this.color = color;
        return this;
    }

    public MCLabel setShadow(boolean shadow) {
        this.shadow = shadow;
        return this;
    }

    public MCLabel addLine(String line) {
        lines.add(line);
        return this;
    }

    /**
     * Swaps every line added so far for a single line.
     */
    public MCLabel setText(String text) {
        lines.clear();
        lines.add(text);
        return this;
    }

    public void render(GuiGraphics graphics) {
        Font font = Minecraft.getInstance().font;
        int lineY = y;
        for (String line : lines) {
            String shown = line;
            // A line that is too wide loses characters from its end until the text plus ".." fits.
            // If even ".." alone is wider than the width, the loop empties the line and only ".."
            // is drawn.
            if (font.width(shown) > width) {
                while (!shown.isEmpty() && font.width(shown + "..") > width) {
                    shown = shown.substring(0, shown.length() - 1);
                }
                shown += "..";
            }
            graphics.drawString(font, shown, x, lineY, color, shadow);
            // The label has no height limit, so each extra line simply draws 10 px further down.
            lineY += LINE_HEIGHT;
        }
    }
}
