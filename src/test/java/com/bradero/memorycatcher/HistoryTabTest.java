/*
 * Fills a 60-sample history with 100 ms sampling and checks that, once full, it keeps taking the
 * newest sample. It then checks that the overview's peak, average and sample count match the kept
 * samples, and that the History tab shows the size against capacity and a GC line.
 */
package com.bradero.memorycatcher;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bradero.memorycatcher.core.MemoryHistory;
import com.bradero.memorycatcher.core.MemoryMonitor;
import com.bradero.memorycatcher.core.MemorySnapshot;

import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;

class HistoryTabTest {

    @Test
    void historyStopsAtCapacityAndItsFiguresMatchTheKeptSamples() throws Exception {
        // Sampling every 100 ms fills the 60 slots in about six seconds.
        Minecraft minecraft = TestGame.joinWorld("", "[monitor]\nrefreshInterval = 100\nhistoryCapacity = 60\n", 0);
        MemoryHistory history = MemoryMonitor.getInstance().getHistory();
        TestGame.waitUntil(() -> history.getSize() == 60);
        // The pause lets more samples arrive after the history is full.
        Thread.sleep(500);
        // Full, it still takes each new sample and drops the oldest.
        TestGame.waitUntil(() -> history.getAll().get(59).equals(MemoryMonitor.getInstance().getLatest()));

        TestGame.openMonitor(minecraft);
        // Peak and average are recomputed from the history the same way MemoryHistory does.
        // waitUntil lets a frame drawn between samples be retried until the figures agree.
        TestGame.waitUntil(() -> minecraft.renderFrame().text().contains("Peak: "
                + MemorySnapshot.formatBytes(history.getAll().stream().mapToLong(MemorySnapshot::usedHeap).max().orElseThrow())
                + "  Average: "
                + MemorySnapshot.formatBytes((long) history.getAll().stream().mapToLong(MemorySnapshot::usedHeap).average().orElseThrow())
                + "  Samples: 60\n"));

        TestGame.clickText(minecraft, "History");
        String text = minecraft.renderFrame().text();
        // On the History tab the sample count is shown as size / capacity.
        assertTrue(text.matches("(?s).*History\\n0 KB\\n.*Peak: .+  Average: .+  Samples: 60 / 60\nG1 Young: \\d+ \\(\\d+ms\\)\n.*"), text);
    }
}
