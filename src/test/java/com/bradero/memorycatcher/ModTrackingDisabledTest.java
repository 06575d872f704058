/*
 * Starts the client with enableModTracking off and checks that no analysis began. Package mapping,
 * metaspace estimation and the histogram must all be idle, and the per-mod snapshot must be empty.
 */
package com.bradero.memorycatcher;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bradero.memorycatcher.core.ClassHistogramAnalyzer;
import com.bradero.memorycatcher.core.MetaspaceEstimator;
import com.bradero.memorycatcher.core.ModMemoryTracker;
import com.bradero.memorycatcher.core.PackageModMapper;

import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;

class ModTrackingDisabledTest {

    @Test
    void noAnalysisRunsAtLoadComplete() throws Exception {
        Minecraft.start(TestGame.gameDir("", "[tracking]\nenableModTracking = false\n"));
        // A fixed pause gives any load-time analysis the chance to start; the test checks for
        // absence, so it cannot wait on a condition.
        Thread.sleep(500);

        assertFalse(PackageModMapper.getInstance().isInitialized());
        assertFalse(MetaspaceEstimator.getInstance().isInitialized());
        // isAnalyzing is checked as well, so a histogram that is still running would also fail the
        // test.
        assertFalse(ClassHistogramAnalyzer.getInstance().hasData() || ClassHistogramAnalyzer.getInstance().isAnalyzing());
        assertTrue(ModMemoryTracker.getInstance().getSnapshot().isEmpty());
    }
}
