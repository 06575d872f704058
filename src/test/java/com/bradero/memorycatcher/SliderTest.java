/*
 * Places a slider on a bare screen, with a range of 0 to 10 and a step of 0.5, and drives it with
 * clicks and a drag. The value must snap to steps and stay in range, and the callback must fire
 * only when the value changes.
 */
package com.bradero.memorycatcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bradero.memorycatcher.client.ui.MCSlider;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

class SliderTest {

    @Test
    void clicksAndDragsSetASteppedClampedValueAndReportOnlyChanges() {
        Minecraft minecraft = TestGame.joinWorld("", "", 0);
        List<Double> changes = new ArrayList<>();
        // Track from x = 100 to 300 (the widget is 240 wide, 40 px are left for the value).
        MCSlider slider = new MCSlider(100, 100, 240, 20, Component.literal("Interval"), 0, 10, 5, 0.5,
                (s, value) -> changes.add(value));
        minecraft.setScreen(new Screen(Component.literal("settings")) {
            @Override
            protected void init() {
                addRenderableWidget(slider);
            }
        });

        // x = 151 is 51 px into the 200 px track: 51/200 × 10 = 2.55, which snaps to 2.5.
        minecraft.click(151, 110);
        assertEquals(List.of(2.5), changes);
        // x = 152 gives 2.6, which snaps to the same 2.5, so no change is reported.
        minecraft.click(152, 110);
        assertEquals(List.of(2.5), changes, "the same step again is no change");
        // x = 200 is halfway and gives 5.0; x = 900 is past the track's end and clamps to 10.0.
        minecraft.drag(200, 110, 900, 110);
        assertEquals(List.of(2.5, 5.0, 10.0), changes);
        assertEquals(10.0, slider.getValue());

        String text = minecraft.renderFrame().text();
        // Only the label and the formatted value are drawn.
        assertTrue(text.equals("Interval\n10.0\n"), text);
    }
}
