/*
 * Opens the monitor once history holds a sample and checks the four Overview panels and the tab
 * bar, in order. Clicking the Heap Memory title then collapses that panel. Both panels below must
 * move up by the same distance, and expanding the panel must restore them.
 */
package com.bradero.memorycatcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bradero.memorycatcher.core.MemoryMonitor;

import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

class OverviewTabTest {

    @Test
    void showsEveryPanelAndCollapsingOneMovesThePanelsBelow() {
        Minecraft minecraft = TestGame.joinWorld("", "", 0);
        // This wait makes sure the History panel shows samples rather than a waiting message.
        TestGame.waitUntil(() -> MemoryMonitor.getInstance().getHistory().getSize() > 0);
        TestGame.openMonitor(minecraft);

        GuiGraphics frame = minecraft.renderFrame();
        String text = frame.text();
        // Retained heap reads "Not analyzed" because no heap dump has run.
        assertTrue(text.matches("(?s)Memory Monitor\nHeap Memory\n.*Used: .+ / .+ \\(\\d+％\\)\nCommitted: .+\nNon-heap: .+\n"
                + "Garbage Collection\n.*GC count: \\d+\nGC time: \\d+ ms\n.*G1 Young: \\d+ \\(\\d+ms\\)\n.*"
                + "History\n.*Peak: .+  Average: .+  Samples: \\d+\nAnalysis\n.*Mods tracked: 3\nShallow heap: .+\n"
                + "Metaspace: .+\nRetained heap: Not analyzed\nOverview\nMods\nHistory\nServer\n.*"), text);
        int gcTitleY = TestGame.find(frame, "Garbage Collection").y();
        int analysisTitleY = TestGame.find(frame, "Analysis").y();

        TestGame.clickText(minecraft, "Heap Memory");
        frame = minecraft.renderFrame();
        assertFalse(frame.text().contains("Used: "));
        // moved is how far the Garbage Collection title rose; Analysis must rise by the same
        // amount, so a 50 px rise puts it at analysisTitleY - 50.
        int moved = gcTitleY - TestGame.find(frame, "Garbage Collection").y();
        assertTrue(moved > 0);
        assertEquals(analysisTitleY - moved, TestGame.find(frame, "Analysis").y());

        TestGame.clickText(minecraft, "Heap Memory");
        frame = minecraft.renderFrame();
        assertTrue(frame.text().contains("Used: "));
        assertEquals(gcTitleY, TestGame.find(frame, "Garbage Collection").y());
    }
}
