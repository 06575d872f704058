// Stand-in for the game's GuiGraphics (Minecraft is not served by any registry): instead of
// drawing, it records every string and fill with its on-screen position (after the pose's scale)
// and colour; text outside an active scissor area is not recorded.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class GuiGraphics {

    public record DrawnText(String text, int x, int y, int color) {}
    public record Fill(int x1, int y1, int x2, int y2, int color) {}

    private final int guiWidth;
    private final int guiHeight;
    private final PoseStack pose = new PoseStack();
    private final List<DrawnText> texts = new ArrayList<>();
    private final List<Fill> fills = new ArrayList<>();
    private int[] scissor;

    public GuiGraphics(int guiWidth, int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
    }

    public int guiWidth() {
        return guiWidth;
    }

    public int guiHeight() {
        return guiHeight;
    }

    public PoseStack pose() {
        return pose;
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        int sx = pose.x(x), sy = pose.y(y);
        if (scissor == null || (sy >= scissor[1] && sy < scissor[3])) {
            texts.add(new DrawnText(text, sx, sy, color));
        }
        return x + font.width(text);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, text.getString(), x, y, color, dropShadow);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color, true);
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        fills.add(new Fill(pose.x(x1), pose.y(y1), pose.x(x2), pose.y(y2), color));
    }

    public void enableScissor(int x1, int y1, int x2, int y2) {
        scissor = new int[]{pose.x(x1), pose.y(y1), pose.x(x2), pose.y(y2)};
    }

    public void disableScissor() {
        scissor = null;
    }

    /** Host call: every string drawn so far, in drawing order. */
    public List<DrawnText> drawnText() {
        return texts;
    }

    /** Host call: every fill drawn so far, in drawing order. */
    public List<Fill> fills() {
        return fills;
    }

    /** Host call: the drawn strings joined by new lines. */
    public String text() {
        StringBuilder sb = new StringBuilder();
        for (DrawnText t : texts) sb.append(t.text()).append('\n');
        return sb.toString();
    }
}
