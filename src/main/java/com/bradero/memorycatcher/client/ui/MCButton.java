/*
 * A clickable rounded button widget built through create, with a callback run on each click. Each
 * time it is drawn it reads the current UITheme palette, so a mode switch shows on the next frame.
 * Being inactive, hovered or focused changes its fill, border and text colour. Its narration is
 * just its message.
 */
package com.bradero.memorycatcher.client.ui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/**
 * 按钮组件.
 * 圆角按钮, 悬停时高亮, 禁用时变暗.
 */
public class MCButton extends AbstractWidget {

    private static final int CORNER_RADIUS = 3;

    private final OnPress onPress;

    @FunctionalInterface
    public interface OnPress {
        void onPress(MCButton button);
    }

    /**
     * Protected so subclasses can extend it; other callers go through create.
     */
    protected MCButton(int x, int y, int width, int height, Component message, OnPress onPress) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    public static MCButton create(int x, int y, int width, int height, Component message, OnPress onPress) {
        return new MCButton(x, y, width, height, message, onPress);
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        // Passing the button itself lets one handler serve several buttons and change the one that
        // was pressed.
        onPress.onPress(this);
    }

    @Override
    public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The palette is read on every draw rather than cached, so it follows UITheme.setMode at
        // once.
        UITheme.ColorPalette colors = UITheme.colors();
        Minecraft mc = Minecraft.getInstance();
        int x = getX();
        int y = getY();
        int w = getWidth();
        int h = getHeight();

        // An inactive button is drawn translucent with muted text; a hovered one is brighter.
        int bg = !active ? UITheme.withAlpha(colors.widgetBg(), 0x80)
                : isHoveredOrFocused() ? UITheme.brighten(colors.widgetBg(), 0.12f) : colors.widgetBg();
        // The accent border shows only when the button is both active and hovered or focused; an
        // inactive button keeps the plain border even under the mouse.
        int border = active && isHoveredOrFocused() ? colors.accent() : colors.widgetBorder();
        int textColor = active ? colors.textPrimary() : colors.textMuted();

        UITheme.fillRoundedRect(graphics, x, y, w, h, CORNER_RADIUS, bg);
        UITheme.drawRoundedBorder(graphics, x, y, w, h, CORNER_RADIUS, border);

        String text = getMessage().getString();
        // Centres the text horizontally; for example w = 100 with text 40 px wide puts it at x +
        // 30.
        int textX = x + (w - mc.font.width(text)) / 2;
        // Treats the text as 8 px tall, so h = 20 places it at y + 6.
        int textY = y + (h - 8) / 2;
        graphics.drawString(mc.font, text, textX, textY, textColor, false);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        output.add(NarratedElementType.TITLE, getMessage());
    }
}
