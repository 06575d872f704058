/*
 * With enableShallowHeap off, checks that no histogram starts on its own while metaspace is still
 * estimated and shown for the mod. Clicking "Shallow analysis" must then run the histogram and
 * give the tracker's snapshot shallow data.
 */
package com.bradero.memorycatcher;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bradero.memorycatcher.core.ClassHistogramAnalyzer;
import com.bradero.memorycatcher.core.MetaspaceEstimator;
import com.bradero.memorycatcher.core.ModMemoryTracker;

import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

class ShallowHeapDisabledTest {

    @Test
    void histogramWaitsForTheButtonWhileMetaspaceIsFilled() throws Exception {
        Minecraft minecraft = TestGame.joinWorld("", "[analysis]\nenableShallowHeap = false\n", 0);
        // A fixed pause gives any automatic start the chance to happen, since the test checks for
        // absence.
        Thread.sleep(500);
        assertFalse(ClassHistogramAnalyzer.getInstance().hasData() || ClassHistogramAnalyzer.getInstance().isAnalyzing());
        assertTrue(MetaspaceEstimator.getInstance().isInitialized());

        TestGame.openMonitor(minecraft);
        TestGame.clickText(minecraft, "Mods");
        GuiGraphics frame = minecraft.renderFrame();
        GuiGraphics.DrawnText row = TestGame.find(frame, "MemoryCatcher");
        GuiGraphics.DrawnText metaspaceHeader = TestGame.find(frame, "Metaspace");
        // The cell is the text drawn at the row's y and the Metaspace header's x.
        String metaspaceCell = frame.drawnText().stream()
                .filter(t -> t.y() == row.y() && t.x() == metaspaceHeader.x()).findFirst().orElseThrow().text();
        assertNotEquals("-", metaspaceCell);

        TestGame.clickText(minecraft, "Shallow analysis");
        TestGame.waitUntil(() -> minecraft.renderFrame().text().contains("Shallow heap ready"));
        // This is a separate wait because the tracker's snapshot may be filled after the ready
        // message appears.
        TestGame.waitUntil(() -> ModMemoryTracker.getInstance().getSnapshot().get("memorycatcher").hasShallowData());
    }
}
