/*
 * Shows one mod's memory figures in a full-screen panel: a bar chart of four measures, a grid of
 * registry counts and a scrollable table of the mod's top classes by shallow size. init builds the
 * outer panel, the back button and three collapsible sub-panels, and it must run before render,
 * which reads those fields directly. On every frame render stacks the sub-panels top to bottom,
 * giving each its position, size and a freshly built drawing entry. Because each next y comes from
 * the panel above's effective height, collapsing a panel moves the later ones up. Drawing also
 * records hover state and how many class rows fit, and mouseScrolled reads that fit count from the
 * last frame to clamp scrolling.
 */
package com.bradero.memorycatcher.client.screen;

import com.bradero.memorycatcher.client.ui.MCButton;
import com.bradero.memorycatcher.client.ui.MCPanel;
import com.bradero.memorycatcher.client.ui.UITheme;
import com.bradero.memorycatcher.core.ClassHistogramAnalyzer;
import com.bradero.memorycatcher.core.MemorySnapshot;
import com.bradero.memorycatcher.core.ModMemoryTracker;

import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;

public class ModDetailScreen extends Screen {

    /**
     * MARGIN insets the main panel on all sides, ROW_H is the height of one class-table row and
     * HEADER_H is the back button's height.
     */
    private static final int MARGIN = 24;
    private static final int ROW_H = 14;
    private static final int HEADER_H = 22;
    private final ModMemoryTracker.ModMemoryInfo modInfo;
    private final Screen parent;
    private MCPanel mainPanel;
    private MCPanel dimensionPanel;
    private MCPanel registryPanel;
    private MCPanel topClassesPanel;
    /**
     * Index of the first class shown in the table, kept between 0 and size minus visibleClassRows
     * by mouseScrolled.
     */
    private int scrollOffset = 0;
    /**
     * Recomputed while drawing the class table and starts at 1, so a scroll before the first frame
     * still has a bound.
     */
    private int visibleClassRows = 1;
    /**
     * Index of the dimension row under the mouse this frame, or -1 when none is.
     */
    private int hoveredDimRow = -1;
    /**
     * Holds the index into the full class list rather than the visible row, or -1 when no row is
     * hovered.
     */
    private int hoveredClassRow = -1;

    public ModDetailScreen(ModMemoryTracker.ModMemoryInfo modInfo, Screen parent) {
        super(Component.translatable("screen.memorycatcher.detail.title"));
        this.modInfo = modInfo;
        this.parent = parent;
    }

    @Override
    protected void init() {
        super.init();

        int panelX = MARGIN;
        int panelY = MARGIN;
        // The panel fills the screen less MARGIN on each side; a 480 px wide screen gives a 432 px
        // panel.
        int panelW = this.width - MARGIN * 2;
        int panelH = this.height - MARGIN * 2;

        mainPanel = new MCPanel(panelX, panelY, panelW, panelH)
                .setTitle(modInfo.getModName() + " - " + I18n.get("screen.memorycatcher.detail.title"))
                .setCollapsible(false);

        MCButton backBtn = MCButton.create(
                panelX, panelY - 28, 60, 22,
                Component.translatable("screen.memorycatcher.detail.back"),
                b -> minecraft.setScreen(parent));
        backBtn.setHeight(HEADER_H);
        addRenderableWidget(backBtn);

        int contentX = panelX + 16;
        int contentW = panelW - 32;

        // These positions and sizes are only starting values; the render helpers reset position
        // and size on every frame.
        dimensionPanel = new MCPanel(contentX, panelY + 40, contentW, 92)
                .setTitle(I18n.get("screen.memorycatcher.detail.dimensions"))
                .setCollapsible(true);

        registryPanel = new MCPanel(contentX, panelY + 140, contentW, 76)
                .setTitle(I18n.get("screen.memorycatcher.detail.registry"))
                .setCollapsible(true);

        topClassesPanel = new MCPanel(contentX, panelY + 220, contentW, panelH - 220 - 40)
                .setTitle(I18n.get("screen.memorycatcher.detail.top_classes"))
                .setCollapsible(true);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        UITheme.ColorPalette colors = UITheme.colors();
        // renderBackground is empty, so this translucent fill over the whole screen is the only
        // backdrop.
        graphics.fill(0, 0, this.width, this.height, UITheme.withAlpha(colors.panelBg(), 0xDD));

        mainPanel.render(graphics, mouseX, mouseY);

        int contentX = mainPanel.getX() + 16;
        // Content starts 36 px below the panel top, leaving room for the panel title.
        int contentY = mainPanel.getY() + 36;
        int contentW = mainPanel.getWidth() - 32;

        String infoLine = I18n.get("screen.memorycatcher.detail.info",
                modInfo.getModId(), modInfo.getModVersion());
        graphics.drawString(this.font, infoLine, contentX, contentY, colors.textSecondary(), false);
        contentY += 20;

        renderDimensionPanel(graphics, mouseX, mouseY, contentX, contentY, contentW);
        // The effective height shrinks when the panel is collapsed, so the next panel moves up by
        // the same amount.
        int nextY = contentY + dimensionPanel.getEffectiveHeight() + 8;

        renderRegistryPanel(graphics, mouseX, mouseY, contentX, nextY, contentW);
        nextY += registryPanel.getEffectiveHeight() + 8;

        // The class list takes whatever height is left, but never less than a minimum
        int remainingH = (mainPanel.getY() + mainPanel.getEffectiveHeight()) - nextY - 16;
        renderTopClassesPanel(graphics, mouseX, mouseY, contentX, nextY, contentW,
                Math.max(MCPanel.heightForContent(72), remainingH));

        // Called last so widgets such as the back button draw over the panels.
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    private void renderDimensionPanel(GuiGraphics g, int mx, int my, int x, int y, int w) {
        UITheme.ColorPalette colors = UITheme.colors();
        dimensionPanel.setPosition(x, y);

        // Four measure rows of 20 px give 80 px of content.
        int rowHeight = 20;
        int contentHeight = 4 * rowHeight;
        dimensionPanel.setSize(w, MCPanel.heightForContent(contentHeight));

        // The entry is rebuilt each frame so it captures this frame's mouse position and the mod's
        // current values.
        dimensionPanel.clearEntries().addEntry((gr, ex, ey, ew, eh) -> {
            int lineY = ey;
            // For an entry width of 400: labelW = min(110, 100) = 100, barX = ex + 104, barW =
            // max(60, 220) = 220 and valX = ex + 330, just right of the bar end at ex + 324.
            int labelW = Math.min(110, ew / 4);
            int barX = ex + labelW + 4;
            int barW = Math.max(60, ew - labelW - 80);
            int valX = ex + ew - 70;

            // All bars share the same scale: the largest of the four values
            long maxVal = Math.max(1, Math.max(modInfo.getRegistryEstimate(),
                    Math.max(modInfo.getShallowHeapBytes(),
                            Math.max(modInfo.getRetainedHeapBytes(),
                                    modInfo.getMetaspaceEstimate()))));

            // The floor of 1 on maxVal keeps the bar division from dividing by zero when every
            // measure is 0; each row's hit area stops 2 px short of the next row, and the first
            // match wins.
            hoveredDimRow = -1;
            for (int i = 0; i < 4; i++) {
                int rowTop = ey + i * rowHeight;
                if (mx >= ex && mx <= ex + ew && my >= rowTop && my < rowTop + rowHeight - 2) {
                    hoveredDimRow = i;
                    break;
                }
            }

            drawDimensionRow(gr, ex, lineY, labelW, barX, barW, valX,
                    I18n.get("screen.memorycatcher.detail.dim.registry"), modInfo.getRegistryEstimate(),
                    maxVal, colors.textMuted(), colors, hoveredDimRow == 0);
            lineY += rowHeight;

            // The registry row is always muted, while the other three use their colour only once
            // the tracker reports data for that measure.
            int shallowColor = modInfo.hasShallowData() ? colors.accent() : colors.textMuted();
            drawDimensionRow(gr, ex, lineY, labelW, barX, barW, valX,
                    I18n.get("screen.memorycatcher.detail.dim.shallow"), modInfo.getShallowHeapBytes(),
                    maxVal, shallowColor, colors, hoveredDimRow == 1);
            lineY += rowHeight;

            int metaColor = modInfo.hasMetaspaceData() ? colors.warningColor() : colors.textMuted();
            drawDimensionRow(gr, ex, lineY, labelW, barX, barW, valX,
                    I18n.get("screen.memorycatcher.detail.dim.metaspace"), modInfo.getMetaspaceEstimate(),
                    maxVal, metaColor, colors, hoveredDimRow == 2);
            lineY += rowHeight;

            int retColor = modInfo.hasRetainedData() ? colors.dangerColor() : colors.textMuted();
            drawDimensionRow(gr, ex, lineY, labelW, barX, barW, valX,
                    I18n.get("screen.memorycatcher.detail.dim.retained"), modInfo.getRetainedHeapBytes(),
                    maxVal, retColor, colors, hoveredDimRow == 3);
        });

        dimensionPanel.render(g, mx, my);
    }

    private void drawDimensionRow(GuiGraphics g, int x, int y, int labelW, int barX, int barW, int valX,
                                  String label, long value, long maxVal, int barColor, UITheme.ColorPalette colors, boolean hovered) {

        if (hovered) {
            // The highlight spans label, bar and value columns together.
            UITheme.fillRoundedRect(g, x - 2, y, labelW + barW + 70, 16, 2, UITheme.withAlpha(colors.accent(), 24));
        }

        g.drawString(this.font, label, x, y + 3, hovered ? colors.textPrimary() : colors.textSecondary(), false);

        UITheme.fillRoundedRect(g, barX, y + 2, barW, 10, 2, colors.widgetBg());

        if (value > 0 && barW > 0) {
            // Bar width is the value's share of maxVal; value 50 with maxVal 200 and barW 220
            // gives 55 px, and any positive value gets at least 2 px so it stays visible.
            int fillW = Math.max(2, (int) ((double) value / maxVal * barW));
            int displayBarColor = hovered ? UITheme.brighten(barColor, 0.15f) : barColor;
            UITheme.fillRoundedRect(g, barX, y + 2, fillW, 10, 2, displayBarColor);

            // Lighter upper half gives the bar a gloss effect
            UITheme.fillRoundedRect(g, barX, y + 2, fillW, 5, 2, UITheme.brighten(displayBarColor, 0.2f));
        }

        UITheme.drawRoundedBorder(g, barX, y + 2, barW, 10, 2, colors.widgetBorder());

        // Zero or negative values show a dash instead of a byte size.
        String valStr = value > 0 ? MemorySnapshot.formatBytes(value) : "-";
        g.drawString(this.font, valStr, valX, y + 3, hovered ? colors.accentLight() : colors.textPrimary(), false);
    }

    private void renderRegistryPanel(GuiGraphics g, int mx, int my, int x, int y, int w) {
        UITheme.ColorPalette colors = UITheme.colors();
        Map<String, Integer> counts = modInfo.getRegistryCounts();

        int itemsPerRow = 3;
        // Three entries per row, rounded up, with at least 2 rows; 7 entries give 3 rows and a
        // content height of 16 + 3 * 14 = 58 px, where 16 is the total line.
        int rows = counts.isEmpty() ? 1 : (int) Math.ceil((double) counts.size() / itemsPerRow);
        int minRows = 2;
        rows = Math.max(minRows, rows);
        int panelH = MCPanel.heightForContent(16 + rows * 14);

        registryPanel.setPosition(x, y);
        registryPanel.setSize(w, panelH);

        registryPanel.clearEntries().addEntry((gr, ex, ey, ew, eh) -> {
            if (counts.isEmpty()) {
                gr.drawString(this.font, I18n.get("screen.memorycatcher.detail.no_registry"), ex, ey,
                        colors.textMuted(), false);
                return;
            }

            String totalText = I18n.get("screen.memorycatcher.detail.registry_total",
                    String.valueOf(modInfo.getTotalRegistryCount()),
                    MemorySnapshot.formatBytes(modInfo.getRegistryEstimate()));
            gr.drawString(this.font, totalText, ex, ey, colors.textSecondary(), false);

            int colSpacing = 8;
            // Three equal columns with two 8 px gaps; ew = 400 gives (400 - 16) / 3 = 128 px per
            // column.
            int colW = (ew - colSpacing * (itemsPerRow - 1)) / itemsPerRow;
            int drawY = ey + 16;
            int col = 0;

            // Entries are placed in the map's iteration order, filling left to right and wrapping
            // every third entry.
            for (Map.Entry<String, Integer> entry : counts.entrySet()) {
                int drawX = ex + col * (colW + colSpacing);
                String text = truncate(entry.getKey(), 12) + ": " + entry.getValue();
                int textW = this.font.width(text);
                // Shorten the key further when the entry overflows its column
                if (textW > colW) text = truncate(entry.getKey(), 8) + ": " + entry.getValue();

                gr.drawString(this.font, text, drawX, drawY, colors.textMuted(), false);
                col++;
                if (col >= itemsPerRow) {
                    col = 0;
                    drawY += 14;
                }
            }
        });

        registryPanel.render(g, mx, my);
    }

    private void renderTopClassesPanel(GuiGraphics g, int mx, int my, int x, int y, int w, int maxH) {
        UITheme.ColorPalette colors = UITheme.colors();
        // Looked up once per frame outside the entry; null means no shallow histogram exists for
        // this mod.
        ClassHistogramAnalyzer.ModShallowHeap shallowData = ClassHistogramAnalyzer.getInstance()
                .getModShallowHeap(modInfo.getModId());

        topClassesPanel.setPosition(x, y);
        topClassesPanel.setSize(w, maxH);

        topClassesPanel.clearEntries().addEntry((gr, ex, ey, ew, eh) -> {
            if (shallowData == null || shallowData.getTopClasses().isEmpty()) {
                gr.drawString(this.font, I18n.get("screen.memorycatcher.detail.no_classes"), ex, ey,
                        colors.textMuted(), false);
                gr.drawString(this.font, I18n.get("screen.memorycatcher.detail.run_shallow"), ex, ey + 12,
                        colors.textMuted(), false);
                return;
            }

            int nameX = ex;
            // Instance and size columns start at 55% and 75% of the width.
            int instX = ex + (int) (ew * 0.55);
            int sizeX = ex + (int) (ew * 0.75);

            gr.drawString(this.font, I18n.get("screen.memorycatcher.detail.class_name"), nameX, ey,
                    colors.textMuted(), false);
            gr.drawString(this.font, I18n.get("screen.memorycatcher.detail.class_instances"), instX, ey,
                    colors.textMuted(), false);
            gr.drawString(this.font, I18n.get("screen.memorycatcher.detail.class_size"), sizeX, ey,
                    colors.textMuted(), false);

            UITheme.drawHLine(gr, ex, ey + 10, ew, colors.widgetBorder());
            int drawY = ey + 14;

            List<ClassHistogramAnalyzer.ClassInfo> classes = shallowData.getTopClasses();
            gr.drawString(this.font, I18n.get("screen.memorycatcher.detail.class_stats",
                    String.valueOf(shallowData.getClassCount()), String.valueOf(shallowData.getTotalInstances())),
                    ex, drawY, colors.textSecondary(), false);
            drawY += 14;

            hoveredClassRow = -1;
            // Rows start at scrollOffset and stop once the next row would fall within 12 px of the
            // panel bottom; visibleClassRows counts the rows that fit and bounds the scrolling.
            visibleClassRows = Math.max(1, (ey + eh - 12 - drawY) / ROW_H + 1);
            // With ey = 0, eh = 100 and drawY = 28, visibleClassRows is (60 / 14) + 1 = 5, and the
            // loop draws rows at 28, 42, 56, 70 and 84 before 98 passes the 88 limit.
            for (int i = scrollOffset; i < classes.size() && drawY <= ey + eh - 12; i++) {
                ClassHistogramAnalyzer.ClassInfo ci = classes.get(i);
                // rowIdx counts from the first visible row, so the striping stays anchored to the
                // top of the table while scrolling.
                int rowIdx = i - scrollOffset;
                // The hit band runs from 1 px above the text to ROW_H - 1 below, matching the
                // highlight rectangle.
                boolean rowHovered = mx >= ex && mx <= ex + ew && my >= drawY - 1 && my < drawY + ROW_H - 1;
                if (rowHovered) {
                    hoveredClassRow = i;
                    UITheme.fillRoundedRect(gr, ex - 2, drawY - 1, ew + 4, ROW_H, 2,
                            UITheme.withAlpha(colors.accent(), 40));
                } else if (rowIdx % 2 == 0) {
                    // Zebra striping for non-hovered rows
                    UITheme.fillRoundedRect(gr, ex - 2, drawY - 1, ew + 4, ROW_H, 1,
                            UITheme.withAlpha(colors.widgetBg(), 32));
                }

                int textColor = rowHovered ? colors.textPrimary() : colors.textSecondary();
                String className = simplifyClassName(ci.className());
                gr.drawString(this.font, className, nameX, drawY, rowHovered ? colors.accentLight() : colors.textPrimary(), false);
                gr.drawString(this.font, formatCount(ci.instanceCount()), instX, drawY, textColor, false);
                gr.drawString(this.font, MemorySnapshot.formatBytes(ci.shallowBytes()), sizeX, drawY,
                        getMemoryColor(ci.shallowBytes(), colors), false);
                drawY += ROW_H;
            }
        });

        topClassesPanel.render(g, mx, my);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the left button toggles panels, checked in drawing order, and the first panel that
        // handles the click ends it; the null checks cover clicks before init.
        if (button == 0) {
            if (dimensionPanel != null && dimensionPanel.handleClick(mouseX, mouseY)) return true;
            if (registryPanel != null && registryPanel.handleClick(mouseX, mouseY)) return true;
            if (topClassesPanel != null && topClassesPanel.handleClick(mouseX, mouseY)) return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        ClassHistogramAnalyzer.ModShallowHeap data = ClassHistogramAnalyzer.getInstance()
                .getModShallowHeap(modInfo.getModId());
        if (data != null) {
            // The offset stops at size - visibleClassRows, so the last class can be scrolled to the
            // bottom row. A positive scrollY (wheel up) lowers the offset. The event is consumed
            // wherever the mouse is, as long as data exists.
            int max = Math.max(0, data.getTopClasses().size() - visibleClassRows);
            // With 20 classes and 5 visible rows max is 15; from offset 3 a wheel step of +1 gives
            // 2 and -1 gives 4, and the int cast drops fractional steps, so 0.5 moves nothing.
            scrollOffset = Math.max(0, Math.min(scrollOffset - (int) scrollY, max));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public void onClose() {
        // Escape goes back to the screen that opened this one instead of closing all screens.
        minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while this screen is open.
        return false;
    }

    private String simplifyClassName(String fullName) {
        if (fullName == null) return "";
        // The dot is escaped because split takes a regex; "a.b.c.D" becomes "..c.D", while names
        // of one or two segments are returned unchanged.
        String[] parts = fullName.split("\\.");
        if (parts.length <= 2) return fullName;
        return ".." + parts[parts.length - 2] + "." + parts[parts.length - 1];
    }

    private String truncate(String s, int maxLen) {
        if (s == null) return "";
        // The result is at most maxLen characters, two of them the dots; with maxLen 12 a long key
        // keeps its first 10 characters plus "..". maxLen must be at least 2.
        return s.length() <= maxLen ? s : s.substring(0, maxLen - 2) + "..";
    }

    private String formatCount(long count) {
        // 1,500,000 shows as "1.5M" and 2,345 as "2.3K", using the default locale's decimal
        // separator.
        if (count >= 1_000_000) return String.format("%.1fM", count / 1_000_000.0);
        if (count >= 1_000) return String.format("%.1fK", count / 1_000.0);
        return String.valueOf(count);
    }

    private int getMemoryColor(long bytes, UITheme.ColorPalette colors) {
        if (bytes > 50 * 1024 * 1024) return colors.dangerColor();
        if (bytes > 10 * 1024 * 1024) return colors.warningColor();
        return colors.textSecondary();
    }
}
