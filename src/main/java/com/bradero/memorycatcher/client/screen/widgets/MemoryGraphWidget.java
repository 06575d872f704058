/*
 * Plots a `MemoryHistory` as a smoothed area chart with byte-labelled grid lines. `updateData`
 * keeps the snapshot list, takes the largest `maxHeap` in it as the top of the scale, and marks
 * the cached point coordinates dirty; `setPosition` and `setSize` mark them dirty too. `render`
 * draws background and grid, and with two or more snapshots it also draws a max-heap line, the
 * curve, an end dot and a current-value label, then the border. The curve comes from pixel points
 * built by `recalculatePoints` and reused across frames until the cache is dirty. Catmull-Rom
 * interpolation splits every gap into `SMOOTH_SEGMENTS` pieces for both the fill and the line.
 */
package com.bradero.memorycatcher.client.screen.widgets;

import com.bradero.memorycatcher.client.ui.UITheme;
import com.bradero.memorycatcher.core.MemoryHistory;
import com.bradero.memorycatcher.core.MemorySnapshot;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

/**
 * 内存状态图表组件
 */
public class MemoryGraphWidget {

    private static final int CORNER_RADIUS = 3;
    /**
     * Left margin that holds the Y-axis labels; the plot area starts this many pixels right of x.
     */
    private static final int AXIS_PADDING = 40;
    private static final int TOP_PADDING = 8;
    /**
     * Divisor for the sampling stride: 360 snapshots give step 3 and 120 points, while 239 give
     * step 1 and all 239 are drawn.
     */
    private static final int MAX_POINTS = 120;
    /** 每段样条的细分数 */
    private static final int SMOOTH_SEGMENTS = 4;

    private int x, y, width, height;
    private List<MemorySnapshot> data;
    /**
     * Used as the divisor that maps bytes to pixels; it stays 1 until data arrives and for an
     * empty history.
     */
    private long maxValue = 1;

    // 缓存数据点位置，避免每帧重复计算
    private int[] cachedX;
    private int[] cachedY;
    /**
     * While true, `render` rebuilds `cachedX` and `cachedY` before drawing. Anything that changes
     * the data or the plot rectangle must set it, or the curve is drawn at stale coordinates.
     */
    private boolean cacheDirty = true;

    public MemoryGraphWidget(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
        cacheDirty = true;
    }

    public void setSize(int w, int h) {
        this.width = w;
        this.height = h;
        cacheDirty = true;
    }

    public void updateData(MemoryHistory history) {
        // A null history leaves the previous data and scale untouched.
        if (history == null) return;
        this.data = history.getAll();
        // The scale top is the highest `maxHeap` seen, not the highest used heap, so the curve
        // reaches the top only when usage equals that limit.
        this.maxValue = data.stream()
                .mapToLong(MemorySnapshot::maxHeap)
                .max()
                .orElse(1);
        cacheDirty = true;
    }

    public void render(GuiGraphics graphics) {
        UITheme.ColorPalette colors = UITheme.colors();
        Minecraft mc = Minecraft.getInstance();

        int graphX = x + AXIS_PADDING;
        int graphY = y + TOP_PADDING;
        // 6 px right margin; the next line keeps 16 px below the plot.
        int graphW = width - AXIS_PADDING - 6;
        int graphH = height - TOP_PADDING - 16;

        // 1. 绘制背景 - 圆角填充
        UITheme.fillRoundedRect(graphics, x, y, width, height, CORNER_RADIUS, colors.graphBg());

        // 2. Y轴网格线和标签
        int minLabelSpacing = 14;
        // One label per 14 px of plot height, clamped to between 3 and 5. A height of 40 gives 40
        // / 14 + 1 = 3, and a height of 100 gives 8, capped to 5.
        int numLabels = Math.min(5, graphH / minLabelSpacing + 1);
        numLabels = Math.max(3, numLabels);

        for (int i = 0; i < numLabels; i++) {
            // Label 0 sits on the bottom edge and the last on the top edge. With graphH 100 and 5
            // labels the offsets from the bottom are 0, 25, 50, 75 and 100.
            int lineY = graphY + graphH - (graphH * i / (numLabels - 1));
            // Multiplying before dividing keeps the byte value exact to the integer step instead
            // of truncating the fraction first.
            long value = maxValue * i / (numLabels - 1);
            String label = MemorySnapshot.formatBytes(value);
            int labelW = mc.font.width(label);
            int labelX = graphX - labelW - 5;
            int labelY = lineY - 4;
            int lineStartX = graphX + 2;

            // 虚线网格线
            UITheme.drawDottedLine(graphics, lineStartX, graphX + graphW, lineY, colors.gridLine());

            // 标签背景 - 圆角
            UITheme.fillRoundedRect(graphics, labelX - 2, labelY - 1, labelW + 4, 10, 2,
                    UITheme.withAlpha(colors.graphBg(), 224));
            graphics.drawString(mc.font, label, labelX, labelY, colors.textMuted(), false);
        }

        // 3. 绘制数据
        if (data != null && data.size() >= 2) {
            int count = data.size();

            // 最大堆内存水平虚线
            long maxHeap = data.get(count - 1).maxHeap();
            // Uses the newest snapshot's limit. The strict bounds on the next line skip the line
            // when it lies on an edge, as when this limit equals `maxValue` and `maxHeapY` equals
            // graphY.
            int maxHeapY = graphY + graphH - (int) ((double) maxHeap / maxValue * graphH);
            if (maxHeapY > graphY && maxHeapY < graphY + graphH) {
                UITheme.drawDottedLine(graphics, graphX, graphX + graphW, maxHeapY,
                        UITheme.withAlpha(colors.dangerColor(), 128));
                String maxHeapLabel = "Max: " + MemorySnapshot.formatBytes(maxHeap);
                int labelW = mc.font.width(maxHeapLabel);
                int labelX = graphX + graphW - labelW - 4;
                int labelY = maxHeapY - 10;
                // The label goes above the line by default, flips below it when there is no room
                // above, and moves 12 px above if the flip would pass the bottom.
                if (labelY < graphY) labelY = maxHeapY + 2;
                if (labelY + 10 > graphY + graphH) labelY = maxHeapY - 12;
                UITheme.fillRoundedRect(graphics, labelX - 2, labelY - 1, labelW + 4, 10, 2,
                        UITheme.withAlpha(colors.graphBg(), 208));
                graphics.drawString(mc.font, maxHeapLabel, labelX, labelY,
                        UITheme.withAlpha(colors.dangerColor(), 208), false);
            }

            // 计算点坐标（缓存，避免每帧重复计算）
            int step = Math.max(1, count / MAX_POINTS);
            // Ceiling of count / step, which matches how many indices the sampling loop visits;
            // count 250 gives step 2 and 125 points at indices 0, 2 … 248.
            int drawCount = (count + step - 1) / step;
            // The length check also forces a rebuild when the sample count changes between frames.
            if (cacheDirty || cachedX == null || cachedX.length != drawCount) {
                // Points are built from the current plot rectangle, which is why the geometry
                // setters dirty the cache.
                recalculatePoints(graphX, graphY, graphW, graphH, step, drawCount);
                cacheDirty = false;
            }

            // Catmull-Rom 样条渐变填充 + 折线
            if (drawCount >= 2) {
                drawSmoothAreaFill(graphics, graphY + graphH, colors.graphLine());
            }
            // With a single point the segment loop runs zero times, so no line is drawn.
            drawSmoothLine(graphics, drawCount, colors.graphLine());

            // 终点圆点高亮
            int lastIdx = drawCount - 1;
            // A radius-4 dot in the light accent colour is drawn first, so the radius-2 dot in the
            // line colour sits on top as its core.
            drawSmoothDot(graphics, cachedX[lastIdx], cachedY[lastIdx], 4, colors.accentLight());
            drawSmoothDot(graphics, cachedX[lastIdx], cachedY[lastIdx], 2, colors.graphLine());

            // 当前值标签 - 圆角背景
            String curLabel = MemorySnapshot.formatBytes(data.get(count - 1).usedHeap());
            int curW = mc.font.width(curLabel);
            // The label sits left of the end point, moves to its right if it would cross the
            // plot's left edge, and the next lines clamp it vertically into the plot.
            int curX = cachedX[lastIdx] - curW - 6;
            if (curX < graphX + 2) curX = cachedX[lastIdx] + 6;
            int curY = cachedY[lastIdx] - 5;
            if (curY < graphY) curY = graphY;
            if (curY + 10 > graphY + graphH) curY = graphY + graphH - 10;
            UITheme.fillRoundedRect(graphics, curX - 2, curY - 1, curW + 4, 10, 2,
                    UITheme.withAlpha(colors.graphBg(), 230));
            graphics.drawString(mc.font, curLabel, curX, curY, colors.accentLight(), false);
        }

        // 4. 边框 - 圆角
        UITheme.drawRoundedBorder(graphics, x, y, width, height, CORNER_RADIUS, colors.widgetBorder());
    }

    /**
     * X spreads each sampled index over graphW - 1 pixels by its share of the full list, so with
     * count 250 and step 2 the last point, index 248, lands at 248/249 of the width.
     */
    private void recalculatePoints(int graphX, int graphY, int graphW, int graphH, int step, int drawCount) {
        cachedX = new int[drawCount];
        cachedY = new int[drawCount];
        int idx = 0;
        for (int i = 0; i < data.size(); i += step) {
            MemorySnapshot snap = data.get(i);
            cachedX[idx] = graphX + (int) ((double) i / (data.size() - 1) * (graphW - 1));
            cachedY[idx] = graphY + graphH - (int) ((double) snap.usedHeap() / maxValue * graphH);
            // Clamps Y into the plot so values above `maxValue` pin to the top edge.
            cachedY[idx] = Math.max(graphY, Math.min(graphY + graphH, cachedY[idx]));
            idx++;
        }
    }

    // ===== Catmull-Rom 样条 =====

    /**
     * 样条下方区域填充：逐段细分，底部固定到 baseY
     */
    private void drawSmoothAreaFill(GuiGraphics g, int baseY, int color) {
        final int fillColor = UITheme.withAlpha(color, 24);
        int n = cachedX.length;
        for (int i = 0; i < n - 1; i++) {
            // The first segment reuses p1 as p0 and the last reuses p2 as p3, so the spline has
            // neighbours at both ends.
            int x0 = i > 0 ? cachedX[i - 1] : cachedX[i];
            int x1 = cachedX[i], x2 = cachedX[i + 1];
            int x3 = i < n - 2 ? cachedX[i + 2] : cachedX[i + 1];
            int y0 = i > 0 ? cachedY[i - 1] : cachedY[i];
            int y1 = cachedY[i], y2 = cachedY[i + 1];
            int y3 = i < n - 2 ? cachedY[i + 2] : cachedY[i + 1];

            int prevX = x1, prevY = y1;
            for (int s = 1; s <= SMOOTH_SEGMENTS; s++) {
                float t = (float) s / SMOOTH_SEGMENTS;
                int curX = catmullRom(t, x0, x1, x2, x3);
                int curY = catmullRom(t, y0, y1, y2, y3);
                // Each sub-step fills a column from the higher of its two ends down to baseY.
                // Steps whose x does not advance after rounding are skipped, so no zero- or
                // negative-width rectangles are filled.
                if (curX > prevX) {
                    g.fill(prevX, Math.min(prevY, curY), curX, baseY, fillColor);
                }
                prevX = curX;
                prevY = curY;
            }
        }
    }

    /**
     * 样条折线绘制：逐段细分，用 drawLine 连接
     */
    private void drawSmoothLine(GuiGraphics g, int drawCount, int color) {
        int n = drawCount;
        for (int i = 0; i < n - 1; i++) {
            int x0 = i > 0 ? cachedX[i - 1] : cachedX[i];
            int x1 = cachedX[i], x2 = cachedX[i + 1];
            int x3 = i < n - 2 ? cachedX[i + 2] : cachedX[i + 1];
            int y0 = i > 0 ? cachedY[i - 1] : cachedY[i];
            int y1 = cachedY[i], y2 = cachedY[i + 1];
            int y3 = i < n - 2 ? cachedY[i + 2] : cachedY[i + 1];

            int prevX = x1, prevY = y1;
            // With 4 segments, t takes 0.25, 0.5, 0.75 and 1, and each value is joined to the
            // previous one.
            for (int s = 1; s <= SMOOTH_SEGMENTS; s++) {
                float t = (float) s / SMOOTH_SEGMENTS;
                int curX = catmullRom(t, x0, x1, x2, x3);
                int curY = catmullRom(t, y0, y1, y2, y3);
                UITheme.drawLine(g, prevX, prevY, curX, curY, color);
                prevX = curX;
                prevY = curY;
            }
        }
    }

    /**
     * 基础 Catmull-Rom 样条插值（单通道）
     * t ∈ [0,1]，返回第 segment [p1,p2] 之间的插值
     */
    private int catmullRom(float t, int p0, int p1, int p2, int p3) {
        float t2 = t * t, t3 = t2 * t;
        // At t = 0 this yields p1 and at t = 1 yields p2. For p0 = p1 = 0 and p2 = p3 = 10 at t =
        // 0.5 it gives 0.5 × (5 + 7.5 − 2.5) = 5.
        float result = 0.5f * (
            2 * p1
            + (-p0 + p2) * t
            + (2 * p0 - 5 * p1 + 4 * p2 - p3) * t2
            + (-p0 + 3 * p1 - 3 * p2 + p3) * t3
        );
        return Math.round(result);
    }

    /**
     * 实心圆点
     */
    private void drawSmoothDot(GuiGraphics g, int cx, int cy, int r, int color) {
        for (int dy = -r; dy <= r; dy++) {
            // Each row's half-width comes from the circle equation, truncated. For r = 2 the rows
            // are 1, 3, 5, 3 and 1 pixels wide.
            int dx = (int) Math.sqrt(r * r - dy * dy);
            g.fill(cx - dx, cy + dy, cx + dx + 1, cy + dy + 1, color);
        }
    }
}
