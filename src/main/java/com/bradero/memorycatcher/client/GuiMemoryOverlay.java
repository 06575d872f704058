/*
 * Draws a compact memory panel as a GUI layer. On each frame it takes the monitor's latest
 * snapshot, sizes a panel for four rows of heap and GC data plus two optional rows, places it in
 * the configured corner at the configured scale, and paints a colored usage bar. The two extra
 * rows appear together once any analyzer reports data or activity: one holds status codes for the
 * histogram, heap-dump and metaspace analyzers, and the other the mod with the largest estimated
 * memory. The cached snapshot is static state shared across frames.
 */
package com.bradero.memorycatcher.client;

import com.bradero.memorycatcher.Config;
import com.bradero.memorycatcher.client.ui.UITheme;
import com.bradero.memorycatcher.core.ClassHistogramAnalyzer;
import com.bradero.memorycatcher.core.HeapDumpAnalyzer;
import com.bradero.memorycatcher.core.MemoryMonitor;
import com.bradero.memorycatcher.core.MemorySnapshot;
import com.bradero.memorycatcher.core.MetaspaceEstimator;
import com.bradero.memorycatcher.core.ModMemoryTracker;

import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;

public class GuiMemoryOverlay {

    private static final int BAR_WIDTH = 116;
    private static final int BAR_HEIGHT = 6;
    private static final int PADDING = 6;
    private static final int CORNER_RADIUS = 4;
    private static final int LINE_H = 10;

    /**
     * Last snapshot drawn; it is kept across frames and replaced only when the monitor's latest
     * one is more than SNAPSHOT_CACHE_TIME newer.
     */
    private static MemorySnapshot cachedSnapshot = null;
    private static long lastSnapshotTime = 0;
    private static final long SNAPSHOT_CACHE_TIME = 100; // 100ms cache

    public static void render(GuiGraphics graphics, DeltaTracker deltaTracker) {
        if (!Config.showHud.get()) return;

        Minecraft mc = Minecraft.getInstance();
        // Skipped while any screen is open or before a player exists, so the panel shows only
        // during gameplay.
        if (mc.screen != null || mc.player == null) return;

        int screenWidth = graphics.guiWidth();
        int screenHeight = graphics.guiHeight();
        MemorySnapshot snapshot = MemoryMonitor.getInstance().getLatest();

        // 使用缓存的快照，避免频繁获取
        long now = System.currentTimeMillis();
        // A new snapshot replaces the cache only when its timestamp is over 100 ms past the cached
        // one: with snapshots at 0, 60 and 120 ms, the one at 60 is skipped and the one at 120 is
        // taken. A null latest snapshot keeps the old cache.
        if (snapshot != null && (cachedSnapshot == null || snapshot.timestamp() - cachedSnapshot.timestamp() > SNAPSHOT_CACHE_TIME)) {
            cachedSnapshot = snapshot;
        }
        snapshot = cachedSnapshot;
        if (snapshot == null) return;

        boolean showAnalysis = hasAnalysisData();
        boolean showTopMod = showAnalysis;
        int lineCount = 4;
        if (showAnalysis) lineCount++;
        if (showTopMod) lineCount++;
        // Top padding, one LINE_H per row, and a bottom margin of PADDING - 2: four rows give 12 +
        // 40 + 4 = 56 units, and six rows give 76.
        int panelHeight = PADDING * 2 + lineCount * LINE_H + PADDING - 2;
        int panelWidth = BAR_WIDTH + PADDING * 2;

        float scale = Config.hudScale.get().floatValue();
        // The position is computed in screen units from the scaled size, then divided by scale
        // because the pose scale multiplies every drawn coordinate; at scale 2, a panel placed at
        // x 220 is drawn from 110.
        int[] pos = calcPosition(screenWidth, screenHeight, scale, panelWidth, panelHeight);
        int panelX = pos[0];
        int panelY = pos[1];
        if (scale != 1.0f) {
            // Matched by the popPose at the end of the method under the same scale check, so the
            // transform does not leak into later layers.
            graphics.pose().pushPose();
            graphics.pose().scale(scale, scale, 1.0f);
            panelX = (int)(panelX / scale);
            panelY = (int)(panelY / scale);
        }

        UITheme.ColorPalette colors = UITheme.colors();

        // Semi-transparent background
        UITheme.fillRoundedRect(graphics, panelX, panelY, panelWidth, panelHeight,
            CORNER_RADIUS, UITheme.withAlpha(colors.panelBg(), 0xCC));
        UITheme.drawRoundedBorder(graphics, panelX, panelY, panelWidth, panelHeight,
            CORNER_RADIUS, UITheme.withAlpha(colors.widgetBorder(), 0x60));

        int x = panelX + PADDING;
        int y = panelY + PADDING;

        // Row 1: used / max + percentage
        String memText = I18n.get("hud.memorycatcher.mem",
                MemorySnapshot.formatBytes(snapshot.usedHeap()),
                MemorySnapshot.formatBytes(snapshot.maxHeap()),
                String.format("%.0f\uff05", snapshot.getUsagePercent()));
        int textColor = getColorForPercent(snapshot.getUsagePercent(), colors);
        graphics.drawString(mc.font, memText, x, y, textColor, false);
        // Row 1 advances LINE_H + 1 and the bar row advances LINE_H - 1, so together the two rows
        // still take 2 * LINE_H.
        y += LINE_H + 1;

        // Row 2: memory usage bar
        double ratio = Math.min((double) snapshot.usedHeap() / snapshot.maxHeap(), 1.0);
        int barFillWidth = (int)(BAR_WIDTH * ratio);

        int barColor = getColorForPercent(snapshot.getUsagePercent(), colors);

        // Bar background
        UITheme.fillRoundedRect(graphics, x, y, BAR_WIDTH, BAR_HEIGHT, 2, colors.widgetBg());

        // Bar fill
        if (barFillWidth > 1) {
            UITheme.fillRoundedRect(graphics, x, y, barFillWidth, BAR_HEIGHT, 2, barColor);
            UITheme.fillRoundedRect(graphics, x, y, barFillWidth, 3, 2,
                UITheme.brighten(barColor, 0.25f));
        }

        // Bar border
        UITheme.drawRoundedBorder(graphics, x, y, BAR_WIDTH, BAR_HEIGHT, 2,
            UITheme.withAlpha(colors.widgetBorder(), 0x50));
        y += LINE_H - 1;

        // Row 3: GC info
        String gcCountText = "GC: " + snapshot.gcCount() + " times";
        graphics.drawString(mc.font, gcCountText, x, y, colors.textMuted(), false);
        y += LINE_H;

        // Row 4: GC time
        String gcTimeText = "Time: " + snapshot.gcTime() + "ms";
        graphics.drawString(mc.font, gcTimeText, x, y, colors.textMuted(), false);

        if (showAnalysis) {
            y += LINE_H;
            // H-line separator
            UITheme.drawHLine(graphics, x, y - 2, BAR_WIDTH,
                UITheme.withAlpha(colors.widgetBorder(), 0x40));
            renderAnalysisIndicator(graphics, mc, x, y, colors);
        }

        if (showTopMod) {
            y += LINE_H;
            renderTopModInfo(graphics, mc, x, y, panelWidth - PADDING * 2, colors);
        }

        if (scale != 1.0f) {
            graphics.pose().popPose();
        }
    }

    private static void renderAnalysisIndicator(GuiGraphics g, Minecraft mc, int x, int y,
                                                  UITheme.ColorPalette colors) {
        StringBuilder sb = new StringBuilder();
        int indicatorColor = colors.textMuted();

        ClassHistogramAnalyzer histo = ClassHistogramAnalyzer.getInstance();
        if (histo.isAnalyzing()) {
            sb.append("S:\u25CF ");
            indicatorColor = colors.accentLight();
        } else if (histo.hasData()) {
            sb.append("S:\u2713 ");
            indicatorColor = colors.successColor();
        }

        HeapDumpAnalyzer heap = HeapDumpAnalyzer.getInstance();
        // The text color comes from whichever branch set it last: dump progress or an error
        // overrides the histogram color, while COMPLETE leaves it unchanged.
        switch (heap.getState()) {
            case DUMPING, PARSING -> {
                sb.append("R:").append(heap.getProgress()).append("\uff05 ");
                indicatorColor = colors.accentLight();
            }
            case COMPLETE -> sb.append("R:\u2713 ");
            case ERROR -> {
                sb.append("R:\u2717 ");
                indicatorColor = colors.dangerColor();
            }
            default -> { }
        }

        if (MetaspaceEstimator.getInstance().isInitialized()) {
            sb.append("M:\u2713");
        }

        if (!sb.isEmpty()) {
            g.drawString(mc.font, sb.toString(), x, y, indicatorColor, false);
        }
    }

    private static void renderTopModInfo(GuiGraphics g, Minecraft mc, int x, int y, int maxW,
                                           UITheme.ColorPalette colors) {
        List<ModMemoryTracker.ModMemoryInfo> mods =
            ModMemoryTracker.getInstance().getSortedByEstimatedMemory();
        // With no tracked mods this row stays blank, although its height was already reserved.
        if (mods.isEmpty()) return;

        ModMemoryTracker.ModMemoryInfo top = mods.get(0);
        String topText = I18n.get("hud.memorycatcher.top_mod",
            truncate(top.getModName(), 10),
            MemorySnapshot.formatBytes(top.getBestEstimate()));
        g.drawString(mc.font, topText, x, y, colors.textMuted(), false);
    }

    /**
     * Decides both optional rows; any heap-dump state except IDLE counts, including ERROR.
     */
    private static boolean hasAnalysisData() {
        return ClassHistogramAnalyzer.getInstance().hasData()
            || ClassHistogramAnalyzer.getInstance().isAnalyzing()
            || HeapDumpAnalyzer.getInstance().getState() != HeapDumpAnalyzer.State.IDLE
            || MetaspaceEstimator.getInstance().isInitialized();
    }

    private static int[] calcPosition(int screenWidth, int screenHeight, float scale,
                                       int panelWidth, int panelHeight) {
        // The scaled size is used so that a right or bottom anchor keeps the scaled panel 4 units
        // from the edge; TOP_LEFT falls to the default branch.
        int pw = (int)(panelWidth * scale);
        int ph = (int)(panelHeight * scale);
        int margin = 4;
        int x, y;
        switch (Config.hudPosition.get()) {
            case TOP_RIGHT -> { x = screenWidth - pw - margin; y = margin; }
            case BOTTOM_LEFT -> { x = margin; y = screenHeight - ph - margin; }
            case BOTTOM_RIGHT -> { x = screenWidth - pw - margin; y = screenHeight - ph - margin; }
            default -> { x = margin; y = margin; }
        }
        return new int[]{ x, y };
    }

    /**
     * At or above 95 is danger, from 80 up to 95 is warning, and below 60 is success; between 60
     * and 80 the color blends, e.g. 70 gives t = 0.5, halfway from success to warning.
     */
    private static int getColorForPercent(double percent, UITheme.ColorPalette colors) {
        if (percent >= 95) return colors.dangerColor();
        if (percent >= 80) return colors.warningColor();
        if (percent >= 60) {
            float t = (float)((percent - 60) / 20);
            return UITheme.lerpColor(colors.successColor(), colors.warningColor(), t);
        }
        return colors.successColor();
    }

    private static String truncate(String s, int maxLen) {
        // Strings longer than maxLen keep maxLen - 2 characters plus two dots, so the result is
        // exactly maxLen: a 14-character name with maxLen 10 becomes its first 8 characters
        // followed by "..".
        return s.length() <= maxLen ? s : s.substring(0, maxLen - 2) + "..";
    }
}
