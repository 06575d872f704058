/*
 * A rounded panel with a title bar, whose entries draw their own content. render paints the body,
 * the title bar and the border, then hands each entry the same content rectangle. handleClick
 * flips the collapsed state when the title bar is clicked. While collapsed the panel is only as
 * tall as its title bar, shown by getEffectiveHeight, and its entries are not drawn.
 */
package com.bradero.memorycatcher.client.ui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

/**
 * 面板组件.
 * 圆角面板, 带标题栏, 可折叠. 内容由条目在内容区域内绘制.
 */
public class MCPanel {

    private static final int TITLE_BAR_HEIGHT = 18;
    private static final int PADDING = 6;
    private static final int CORNER_RADIUS = 4;

    /**
     * Draws into the content area: the panel minus its title bar and padding.
     */
    @FunctionalInterface
    public interface Entry {
        void render(GuiGraphics graphics, int x, int y, int width, int height);
    }

    private int x;
    private int y;
    private int width;
    private int height;
    private String title = "";
    private boolean collapsible = true;
    private boolean collapsed = false;
    private final List<Entry> entries = new ArrayList<>();

    public MCPanel(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * The panel height that leaves contentHeight pixels for entries under the title bar.
     */
    public static int heightForContent(int contentHeight) {
        // Matches the inset used by render; for example 50 px of content needs 18 + 50 + 12 = 80
        // px.
        return TITLE_BAR_HEIGHT + contentHeight + PADDING * 2;
    }

    public MCPanel setTitle(String title) {
        this.title = title;
        return this;
    }

    public MCPanel setCollapsible(boolean collapsible) {
        this.collapsible = collapsible;
        // Turning off collapsing also expands the panel, because it could no longer be reopened by
        // a click.
        if (!collapsible) collapsed = false;
        return this;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getX() { return x; }
    public int getY() { return y; }
    public int getWidth() { return width; }

    /**
     * The height the panel takes on screen: only its title bar while collapsed.
     */
    public int getEffectiveHeight() {
        return collapsed ? TITLE_BAR_HEIGHT : height;
    }

    public MCPanel clearEntries() {
        entries.clear();
        return this;
    }

    public MCPanel addEntry(Entry entry) {
        entries.add(entry);
        return this;
    }

    public void render(GuiGraphics graphics, int mouseX, int mouseY) {
        UITheme.ColorPalette colors = UITheme.colors();
        Minecraft mc = Minecraft.getInstance();
        int h = getEffectiveHeight();

        // The order matters: the body first, then the title bar over its top, then the border last
        // so neither fill hides it.
        UITheme.fillRoundedRect(graphics, x, y, width, h, CORNER_RADIUS, colors.panelBg());
        UITheme.fillRoundedRect(graphics, x, y, width, TITLE_BAR_HEIGHT, CORNER_RADIUS, colors.headerBg());
        UITheme.drawRoundedBorder(graphics, x, y, width, h, CORNER_RADIUS, colors.widgetBorder());

        // (18 - 8) / 2 = 5, so the 8 px text starts 5 px below the top edge.
        int textY = y + (TITLE_BAR_HEIGHT - 8) / 2;
        // The title lights up under the mouse only when a click on it would do something.
        boolean titleHovered = collapsible && isOnTitleBar(mouseX, mouseY);
        graphics.drawString(mc.font, title, x + PADDING, textY,
                titleHovered ? colors.accentLight() : colors.textPrimary(), false);
        if (collapsible) {
            // Both arrows are placed using the width of the down arrow, so the glyph stays in the
            // same spot when it toggles.
            graphics.drawString(mc.font, collapsed ? "\u25B6" : "\u25BC",
                    x + width - PADDING - mc.font.width("\u25BC"), textY, colors.textMuted(), false);
        }

        if (collapsed) return;
        int contentX = x + PADDING;
        int contentY = y + TITLE_BAR_HEIGHT + PADDING;
        int contentW = width - PADDING * 2;
        // Uses the full height, not the effective one; for a panel 200 by 80 the content area is
        // 188 by 50 at (x + 6, y + 24).
        int contentH = height - TITLE_BAR_HEIGHT - PADDING * 2;
        // Every entry gets the same rectangle, so entries that should not overlap must offset
        // themselves within it.
        for (Entry entry : entries) {
            entry.render(graphics, contentX, contentY, contentW, contentH);
        }
    }

    /**
     * Toggles a collapsible panel when its title bar is clicked; returns whether it did.
     */
    public boolean handleClick(double mouseX, double mouseY) {
        // Returning false lets the caller pass the click on to other components.
        if (!collapsible || !isOnTitleBar(mouseX, mouseY)) return false;
        collapsed = !collapsed;
        return true;
    }

    private boolean isOnTitleBar(double mouseX, double mouseY) {
        // The bounds are half-open, so the row at y + 18 is already outside the bar.
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + TITLE_BAR_HEIGHT;
    }
}
