/*
 * Joins a world once with the HUD enabled in the bottom-right corner at scale 2, with memory shown
 * in GB. It waits until a memory sample and the class histogram are both ready. The tests check
 * the HUD's rows, its filled rectangle, that it hides while a screen is open, and the unit used by
 * both the HUD and the overview.
 */
package com.bradero.memorycatcher;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bradero.memorycatcher.core.ClassHistogramAnalyzer;
import com.bradero.memorycatcher.core.MemoryMonitor;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

class HudTest {

    /**
     * Shared by both tests; each test closes any screen it opens, so the next one starts on the
     * bare HUD.
     */
    static Minecraft minecraft;

    @BeforeAll
    static void joinWorld() {
        minecraft = TestGame.joinWorld(
                "[display]\nshowHud = true\nhudPosition = \"BOTTOM_RIGHT\"\nhudScale = 2.0\nunit = \"GB\"\n", "", 0);
        // The histogram must have data, or the "Top:" row would be missing from the expected text.
        TestGame.waitUntil(() -> MemoryMonitor.getInstance().getLatest() != null
                && ClassHistogramAnalyzer.getInstance().hasData());
    }

    @Test
    void hudShowsAllRowsInTheConfiguredCornerAndSizeUntilAScreenOpens() {
        GuiGraphics frame = minecraft.renderFrame();
        String text = frame.text();
        // The regex is anchored to the whole frame text, so no other text may be drawn.
        assertTrue(text.matches("(?s)Mem: .+ / .+ \\(\\d+％\\)\nGC: \\d+ times\nTime: \\d+ms\nS:✓ M:✓\nTop: .+\n"), text);
        // Six rows make a 128 x 76 panel; at scale 2 it is 256 x 152, 4 px from the bottom-right corner.
        assertTrue(frame.fills().contains(new GuiGraphics.Fill(380, 212, 636, 348, frame.fills().get(0).color())),
                frame.fills().toString());

        TestGame.openMonitor(minecraft);
        // With the monitor screen open, the HUD text must be gone.
        assertFalse(minecraft.renderFrame().text().contains("Mem:"));
        minecraft.screen.onClose();
    }

    @Test
    void memoryValuesUseTheConfiguredUnit() {
        String hud = minecraft.renderFrame().text();
        // The GB unit prints one decimal place for both used and total memory.
        assertTrue(hud.matches("(?s)Mem: \\d+\\.\\d GB / \\d+\\.\\d GB.*"), hud);

        TestGame.openMonitor(minecraft);
        String overview = minecraft.renderFrame().text();
        assertTrue(overview.matches("(?s).*Used: \\d+\\.\\d GB / \\d+\\.\\d GB.*Committed: \\d+\\.\\d GB.*Non-heap: \\d+\\.\\d GB.*"),
                overview);
        minecraft.screen.onClose();
    }
}
