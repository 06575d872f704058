/*
 * Draws a horizontal memory-usage bar from a used/total pair. `update` stores the values, and the
 * chained setters switch the text parts on or off. `render` paints back to front: track, bottom
 * shadow, gradient fill with highlight, border, then the optional centred percent text and the
 * left-aligned byte text. `getBarColor` maps the fill ratio onto the theme's success, warning and
 * danger colours. Position and size are read fresh on every `render`, so `setPosition` and
 * `setSize` take effect on the next frame.
 */
package com.bradero.memorycatcher.client.screen.widgets;

import com.bradero.memorycatcher.client.ui.UITheme;
import com.bradero.memorycatcher.core.MemorySnapshot;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

public class MemoryBarWidget {

    private static final int CORNER_RADIUS = 3;

    private int x;
    private int y;
    private int width;
    private int height;
    private long used = 0;
    /**
     * Starts at 1 so a `render` before any `update` computes 0 / 1 and shows an empty bar.
     */
    private long total = 1;
    private String label = "";
    private boolean showPercentText = true;
    private boolean showValueText = true;

    public MemoryBarWidget(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * 更新数据
     */
    public void update(long used, long total) {
        this.used = used;
        // Any total of 0 or below becomes 1, so used 512 with total 0 gives a ratio of 512, which
        // `render` then caps at 100%.
        this.total = Math.max(total, 1); // 避免除以零
    }

    public MemoryBarWidget setLabel(String label) {
        this.label = label;
        return this;
    }

    public MemoryBarWidget setShowPercentText(boolean show) {
        this.showPercentText = show;
        return this;
    }

    public MemoryBarWidget setShowValueText(boolean show) {
        this.showValueText = show;
        return this;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void setSize(int w, int h) {
        this.width = w;
        this.height = h;
    }

    public void render(GuiGraphics graphics) {
        UITheme.ColorPalette colors = UITheme.colors();
        // The cap keeps the fill inside the track when used exceeds total; that case shows 100%
        // and the danger colour.
        double ratio = Math.min((double) used / total, 1.0);
        // Truncates to whole pixels, e.g. width 100 and ratio 0.456 give a fill of 45 px.
        int fillWidth = (int) (width * ratio);
        int barColor = getBarColor(ratio);

        // 1. 背景轨道 - 圆角填充
        UITheme.fillRoundedRect(graphics, x, y, width, height, CORNER_RADIUS, colors.widgetBg());

        // 2. 底部阴影效果
        if (height >= 6) {
            // 底部阴影
            UITheme.fillRoundedRect(graphics, x, y + height - 2, width, 2, CORNER_RADIUS,
                    UITheme.withAlpha(0xFF000000, 32));
        }

        // 3. 填充条 - 带渐变和光泽效果
        if (fillWidth > 2) {
            // 主渐变填充
            UITheme.fillRoundedRectGradient(graphics, x, y, fillWidth, height, CORNER_RADIUS,
                    UITheme.brighten(barColor, 0.3f), barColor);

            // 顶部高光 - 单像素亮条
            UITheme.fillRoundedRect(graphics, x + 1, y + 1, Math.max(0, fillWidth - 2), 1, 1,
                    UITheme.withAlpha(0xFFFFFFFF, 64));
        }

        // 4. 边框
        UITheme.drawRoundedBorder(graphics, x, y, width, height, CORNER_RADIUS, colors.widgetBorder());

        // 5. 文本 - 带阴影效果
        if (height >= 10) {
            Minecraft mc = Minecraft.getInstance();
            // For a height of 14 this puts the text top at y + 3.
            int textY = y + (height - 7) / 2; // 垂直居中

            if (showPercentText) {
                // Rounds to a whole percent, so ratio 0.456 prints 46 followed by the full-width
                // percent sign.
                String pctText = String.format("%.0f％", ratio * 100);
                int pctWidth = mc.font.width(pctText);
                int pctX = x + (width - pctWidth) / 2;

                // 绘制阴影
                graphics.drawString(mc.font, pctText, pctX + 1, textY + 1,
                        UITheme.withAlpha(0xFF000000, 128), false);
                // 绘制文本
                graphics.drawString(mc.font, pctText, pctX, textY, colors.textPrimary(), false);
            }

            // The byte text is drawn only on bars wider than 120 px and starts 4 px in from the
            // left edge.
            if (showValueText && width > 120) {
                String valText = MemorySnapshot.formatBytes(used) + " / " + MemorySnapshot.formatBytes(total);
                int valX = x + 4;

                // 绘制阴影
                graphics.drawString(mc.font, valText, valX + 1, textY + 1,
                        UITheme.withAlpha(0xFF000000, 96), false);
                // 绘制文本
                graphics.drawString(mc.font, valText, valX, textY, colors.textSecondary(), false);
            }
        }
    }

    /**
     * Ratio 0.95 and above returns danger and 0.80 up to 0.95 returns warning. Between 0.60 and
     * 0.80 it blends success toward warning, so 0.70 gives t = 0.5, halfway. Below 0.60 it returns
     * plain success.
     */
    private int getBarColor(double ratio) {
        UITheme.ColorPalette colors = UITheme.colors();
        if (ratio >= 0.95) {
            return colors.dangerColor();
        } else if (ratio >= 0.80) {
            return colors.warningColor();
        } else if (ratio >= 0.60) {
            // 平滑过渡 60%-80%: success -> warning
            return UITheme.lerpColor(
                    colors.successColor(), colors.warningColor(), (float)((ratio - 0.60) / 0.20));
        } else {
            return colors.successColor();
        }
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
