/*
 * A horizontal slider widget. It draws a label, a rounded track with an accent fill up to the
 * current value, a circular thumb at the end of the fill, and the value text to the right of the
 * track. A left click inside the widget starts a drag and sets the value at once. Later drags keep
 * updating the value while the dragging flag is set, and a release clears the flag. Drawing and
 * mouse mapping both use the same track, 40 pixels narrower than the widget, so the thumb sits
 * where the mouse points.
 */
package com.bradero.memorycatcher.client.ui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * 滑块组件 (单滑块, 无范围).
 * 拖动滑块轨道上的圆形拖柄.
 */
public class MCSlider extends AbstractWidget {

    private static final int TRACK_HEIGHT = 4;
    private static final int THUMB_RADIUS = 5;
    private static final int CORNER_RADIUS = 2;

    private double value;
    private final double minValue;
    private final double maxValue;
    private final double step;
    private final OnValueChange onChange;
    private boolean dragging = false;

    @FunctionalInterface
    public interface OnValueChange {
        void onChange(MCSlider slider, double newValue);
    }

    /**
     * @param minValue 最小值
     * @param maxValue 最大值
     * @param initialValue 初始值
     * @param step 步进值 (用于离散化)
     */
    public MCSlider(int x, int y, int width, int height, Component message,
                    double minValue, double maxValue, double initialValue, double step,
                    OnValueChange onChange) {
        super(x, y, width, height, message);
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.step = step;
        // The initial value is clamped but not snapped to the step. With min 0, max 10, step 2 and
        // initial 3, the slider shows 3 until the first click or drag.
        this.value = Mth.clamp(initialValue, minValue, maxValue);
        this.onChange = onChange;
    }

    public double getValue() {
        return value;
    }

    public int getIntValue() {
        // Rounds half up, so 2.5 gives 3; the value text uses this whenever step is 1 or more.
        return (int) Math.round(value);
    }

    @Override
    public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        UITheme.ColorPalette colors = UITheme.colors();
        Minecraft mc = Minecraft.getInstance();

        int x = getX();
        int y = getY();
        int w = getWidth();
        int h = getHeight();

        // Label
        graphics.drawString(mc.font, getMessage(), x, y, colors.textSecondary(), false);

        // Slider track
        int trackY = y + h / 2 - TRACK_HEIGHT / 2 + 4;
        int trackX = x;
        // The track is drawn across the first w minus 40 pixels, and the value text starts 6
        // pixels after it; a width of 140 gives a 100-pixel track.
        int trackW = w - 40; // leave room for value text

        // Track background
        UITheme.fillRoundedRect(graphics, trackX, trackY, trackW, TRACK_HEIGHT, CORNER_RADIUS, colors.widgetBg());

        // Filled portion
        double ratio = (value - minValue) / (maxValue - minValue);
        // The fill width is truncated. A value of 2.5 in the range 0 to 10 on a 100-pixel track
        // gives a ratio of 0.25 and a fill of 25 pixels.
        int fillW = (int) (trackW * ratio);
        if (fillW > 0) {
            UITheme.fillRoundedRect(graphics, trackX, trackY, fillW, TRACK_HEIGHT, CORNER_RADIUS, colors.accent());
        }

        // Border
        UITheme.drawRoundedBorder(graphics, trackX, trackY, trackW, TRACK_HEIGHT, CORNER_RADIUS, colors.widgetBorder());

        // Thumb circle
        int thumbX = trackX + fillW;
        int thumbY = trackY + TRACK_HEIGHT / 2;
        int thumbColor = (isHoveredOrFocused() || dragging) ? colors.accentLight() : colors.accent();
        // Drawing order matters: a translucent shadow one pixel lower, then a border disc of
        // radius 6, then the thumb of radius 5 on top, so only a 1-pixel border ring stays
        // visible.
        fillCircle(graphics, thumbX, thumbY + 1, THUMB_RADIUS + 1, UITheme.withAlpha(0xFF000000, 48));
        fillCircle(graphics, thumbX, thumbY, THUMB_RADIUS + 1, colors.widgetBorder());
        fillCircle(graphics, thumbX, thumbY, THUMB_RADIUS, thumbColor);

        if (isHoveredOrFocused() || dragging) {
            fillCircle(graphics, thumbX - 1, thumbY - 1, 2, UITheme.withAlpha(0xFFFFFFFF, 96));
        }

        // Value text (right side)
        String valueStr = step >= 1 ? String.valueOf(getIntValue()) : String.format("%.1f", value);
        int valueX = trackX + trackW + 6;
        int valueY = trackY - 2;
        graphics.drawString(mc.font, valueStr, valueX, valueY, colors.textPrimary(), false);
    }

    // ===== Mouse Interaction =====

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Returning true consumes the click, so widgets behind this one do not also receive it.
        if (active && visible && button == 0 && isMouseOver(mouseX, mouseY)) {
            dragging = true;
            updateValueFromMouse(mouseX);
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Only mouseClicked sets the dragging flag, so a drag that begins outside the widget never
        // moves the slider.
        if (dragging && button == 0) {
            updateValueFromMouse(mouseX);
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (dragging) {
            dragging = false;
            return true;
        }
        return false;
    }

    private void updateValueFromMouse(double mouseX) {
        int trackX = getX();
        int trackW = getWidth() - 40;
        // With getX 10 and width 140, the track is 100 pixels wide. A mouseX of 60 gives a ratio
        // of 0.5, which is 10 in the range 0 to 20.
        double ratio = (mouseX - trackX) / trackW;
        ratio = Mth.clamp(ratio, 0, 1);
        double newVal = minValue + ratio * (maxValue - minValue);

        // Step
        if (step > 0) {
            // Snaps to multiples of step counted from zero. With max 10 and step 4, an input of 10
            // rounds to 12 and is then clamped back to 10 on the next line.
            newVal = Math.round(newVal / step) * step;
        }
        newVal = Mth.clamp(newVal, minValue, maxValue);

        // Exact comparison, so the listener fires only when the snapped value actually changes,
        // not on every mouse move.
        if (newVal != value) {
            value = newVal;
            if (onChange != null) {
                onChange.onChange(this, value);
            }
        }
    }

    /**
     * Plots a filled disc one pixel at a time, testing each point in the square of side 2r plus 1;
     * radius 5 checks 121 points.
     */
    private void fillCircle(GuiGraphics g, int cx, int cy, int r, int color) {
        for (int dy = -r; dy <= r; dy++) {
            for (int dx = -r; dx <= r; dx++) {
                if (dx * dx + dy * dy <= r * r) {
                    g.fill(cx + dx, cy + dy, cx + dx + 1, cy + dy + 1, color);
                }
            }
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        // Narration reads only the label, not the current value.
        output.add(NarratedElementType.TITLE, getMessage());
    }
}
