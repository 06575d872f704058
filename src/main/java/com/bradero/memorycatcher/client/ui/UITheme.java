package com.bradero.memorycatcher.client.ui;

import net.minecraft.client.gui.GuiGraphics;

/**
 * 主题与绘制工具.
 * <p>
 * Holds the active mode (dark or light) and its palette, plus the shape, colour and easing
 * helpers every screen, widget and the HUD draw with. All drawing goes through GuiGraphics.fill.
 * Colours are ARGB ints.
 */
public final class UITheme {

    public enum Mode { DARK, LIGHT }

    public record ColorPalette(
            int panelBg, int headerBg, int widgetBg, int widgetBorder,
            int textPrimary, int textSecondary, int textMuted,
            int accent, int accentLight,
            int successColor, int warningColor, int dangerColor,
            int scrollbarTrack, int scrollbarThumb,
            int graphBg, int gridLine, int graphLine
    ) {}

    private static final ColorPalette DARK = new ColorPalette(
            0xFF1B1E24, 0xFF252932, 0xFF2E333D, 0xFF454B57,
            0xFFE8EAED, 0xFFB4B9C2, 0xFF7D8490,
            0xFF4C8DFF, 0xFF7FB0FF,
            0xFF4CC38A, 0xFFE5B84C, 0xFFE5534B,
            0xFF2A2E36, 0xFF5A6170,
            0xFF16181D, 0xFF30353F, 0xFF4C8DFF);

    private static final ColorPalette LIGHT = new ColorPalette(
            0xFFF4F5F7, 0xFFE3E6EB, 0xFFDADDE3, 0xFFB7BCC6,
            0xFF1E2126, 0xFF464C57, 0xFF7A808B,
            0xFF2F6FE0, 0xFF1F56B8,
            0xFF23945E, 0xFFB7861A, 0xFFC93C35,
            0xFFDDE0E5, 0xFFA3A9B4,
            0xFFFFFFFF, 0xFFE1E4E9, 0xFF2F6FE0);

    private static volatile Mode mode = Mode.DARK;

    private UITheme() {}

    public static Mode getMode() {
        return mode;
    }

    public static void setMode(Mode newMode) {
        mode = newMode;
    }

    public static ColorPalette colors() {
        return mode == Mode.LIGHT ? LIGHT : DARK;
    }

    // ===== 颜色工具 =====

    /**
     * Replaces the alpha channel, e.g. withAlpha(0xFF112233, 0x80) gives 0x80112233.
     */
    public static int withAlpha(int color, int alpha) {
        return (Math.max(0, Math.min(255, alpha)) << 24) | (color & 0xFFFFFF);
    }

    /**
     * Moves each colour channel toward white by amount (0 keeps it, 1 gives white); alpha stays.
     */
    public static int brighten(int color, float amount) {
        int r = (color >> 16) & 0xFF, g = (color >> 8) & 0xFF, b = color & 0xFF;
        r += (int) ((255 - r) * amount);
        g += (int) ((255 - g) * amount);
        b += (int) ((255 - b) * amount);
        return (color & 0xFF000000) | (r << 16) | (g << 8) | b;
    }

    /**
     * Blends every channel, alpha included; t is clamped to 0..1.
     */
    public static int lerpColor(int from, int to, float t) {
        t = Math.max(0f, Math.min(1f, t));
        int result = 0;
        for (int shift = 0; shift <= 24; shift += 8) {
            int a = (from >>> shift) & 0xFF, b = (to >>> shift) & 0xFF;
            result |= (a + Math.round((b - a) * t)) << shift;
        }
        return result;
    }

    // ===== 缓动 =====

    /**
     * Moves current a fraction speed of the way to target per call.
     */
    public static float smoothDamp(float current, float target, float speed) {
        return current + (target - current) * speed;
    }

    public static float easeOutCubic(float t) {
        float inv = 1f - Math.max(0f, Math.min(1f, t));
        return 1f - inv * inv * inv;
    }

    // ===== 绘制 =====

    /**
     * How far row i (counted from the top or bottom edge) is inset by a corner of radius r.
     */
    private static int cornerInset(int r, int i) {
        double dy = r - i - 0.5;
        return r - (int) Math.round(Math.sqrt(Math.max(0, r * r - dy * dy)));
    }

    private static int clampRadius(int w, int h, int r) {
        return Math.max(0, Math.min(r, Math.min(w, h) / 2));
    }

    public static void fillRoundedRect(GuiGraphics g, int x, int y, int w, int h, int r, int color) {
        if (w <= 0 || h <= 0) return;
        r = clampRadius(w, h, r);
        for (int i = 0; i < r; i++) {
            int inset = cornerInset(r, i);
            g.fill(x + inset, y + i, x + w - inset, y + i + 1, color);
            g.fill(x + inset, y + h - i - 1, x + w - inset, y + h - i, color);
        }
        g.fill(x, y + r, x + w, y + h - r, color);
    }

    /**
     * Fills row by row from topColor to bottomColor.
     */
    public static void fillRoundedRectGradient(GuiGraphics g, int x, int y, int w, int h, int r,
                                               int topColor, int bottomColor) {
        if (w <= 0 || h <= 0) return;
        r = clampRadius(w, h, r);
        for (int i = 0; i < h; i++) {
            int fromEdge = Math.min(i, h - 1 - i);
            int inset = fromEdge < r ? cornerInset(r, fromEdge) : 0;
            float t = h > 1 ? (float) i / (h - 1) : 0f;
            g.fill(x + inset, y + i, x + w - inset, y + i + 1, lerpColor(topColor, bottomColor, t));
        }
    }

    public static void drawRoundedBorder(GuiGraphics g, int x, int y, int w, int h, int r, int color) {
        if (w <= 0 || h <= 0) return;
        r = clampRadius(w, h, r);
        g.fill(x + r, y, x + w - r, y + 1, color);
        g.fill(x + r, y + h - 1, x + w - r, y + h, color);
        g.fill(x, y + r, x + 1, y + h - r, color);
        g.fill(x + w - 1, y + r, x + w, y + h - r, color);
        // Corner arcs: one pixel per row between the straight edges.
        for (int i = 0; i < r; i++) {
            int inset = cornerInset(r, i);
            g.fill(x + inset, y + i, x + inset + 1, y + i + 1, color);
            g.fill(x + w - inset - 1, y + i, x + w - inset, y + i + 1, color);
            g.fill(x + inset, y + h - i - 1, x + inset + 1, y + h - i, color);
            g.fill(x + w - inset - 1, y + h - i - 1, x + w - inset, y + h - i, color);
        }
    }

    public static void drawHLine(GuiGraphics g, int x, int y, int w, int color) {
        g.fill(x, y, x + w, y + 1, color);
    }

    /**
     * Horizontal line from x1 to x2 made of 2 px dashes every 4 px.
     */
    public static void drawDottedLine(GuiGraphics g, int x1, int x2, int y, int color) {
        for (int x = x1; x < x2; x += 4) {
            g.fill(x, y, Math.min(x + 2, x2), y + 1, color);
        }
    }

    /**
     * One-pixel line between two points (Bresenham).
     */
    public static void drawLine(GuiGraphics g, int x0, int y0, int x1, int y1, int color) {
        int dx = Math.abs(x1 - x0), dy = -Math.abs(y1 - y0);
        int sx = x0 < x1 ? 1 : -1, sy = y0 < y1 ? 1 : -1;
        int err = dx + dy;
        while (true) {
            g.fill(x0, y0, x0 + 1, y0 + 1, color);
            if (x0 == x1 && y0 == y1) break;
            int e2 = 2 * err;
            if (e2 >= dy) { err += dy; x0 += sx; }
            if (e2 <= dx) { err += dx; y0 += sy; }
        }
    }

    public static void renderTooltipBackground(GuiGraphics g, int x, int y, int w, int h) {
        ColorPalette c = colors();
        fillRoundedRect(g, x, y, w, h, 3, withAlpha(c.headerBg(), 0xF0));
        drawRoundedBorder(g, x, y, w, h, 3, withAlpha(c.accent(), 0xA0));
    }
}
