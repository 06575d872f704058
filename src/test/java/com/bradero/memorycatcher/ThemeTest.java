/*
 * Opens the History tab and records the background fill color, then toggles the theme with its
 * button. The mode must become LIGHT, the background must be the light panel color at alpha 0xCC,
 * the button label must swap, and the History tab must stay open. Toggling back must restore the
 * dark color.
 */
package com.bradero.memorycatcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bradero.memorycatcher.client.ui.UITheme;

import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

class ThemeTest {

    @Test
    void theThemeButtonSwitchesPalettesAndKeepsTheTab() {
        Minecraft minecraft = TestGame.joinWorld("", "", 0);
        TestGame.openMonitor(minecraft);
        TestGame.clickText(minecraft, "History");
        // The first fill in the frame is the screen background.
        int darkBackground = minecraft.renderFrame().fills().get(0).color();

        TestGame.clickText(minecraft, "☾ Dark");
        GuiGraphics frame = minecraft.renderFrame();
        assertEquals(UITheme.Mode.LIGHT, UITheme.getMode());
        assertEquals(UITheme.withAlpha(UITheme.colors().panelBg(), 0xCC), frame.fills().get(0).color());
        assertNotEquals(darkBackground, frame.fills().get(0).color());
        assertTrue(frame.text().contains("☀ Light"));
        // Either history message shows that the History tab is still open after the switch.
        assertTrue(frame.text().contains("Collecting history...") || frame.text().contains("Samples: "), frame.text());

        TestGame.clickText(minecraft, "☀ Light");
        assertEquals(darkBackground, minecraft.renderFrame().fills().get(0).color());
    }
}
