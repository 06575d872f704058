package com.bradero.memorycatcher.event;

import com.bradero.memorycatcher.MemoryCatcher;
import com.bradero.memorycatcher.ServerConfig;
import com.bradero.memorycatcher.core.ClassHistogramAnalyzer;
import com.bradero.memorycatcher.core.MemorySnapshot;
import com.bradero.memorycatcher.core.MetaspaceEstimator;
import com.bradero.memorycatcher.core.ModMemoryTracker;
import com.bradero.memorycatcher.core.PackageModMapper;

import java.util.concurrent.CompletableFuture;

import net.neoforged.fml.event.lifecycle.FMLLoadCompleteEvent;

/**
 * Tracks memory around mod loading.
 * Also builds the package-to-mod mappings after all mods are loaded.
 */
public class ModLoadingTracker {
    /**
     * Stays 0 until recordPreLoadBaseline has run.
     */
    private static long preLoadMemory = 0;

    /**
     * Called on FMLLoadCompleteEvent - after all mods are loaded,
     * build package-to-mod mappings and run analysis.
     */
    public static void onLoadComplete(FMLLoadCompleteEvent event) {
        // The work runs through the event's queue rather than on the event thread, so the mapping
        // and the analyses below run in sequence.
        event.enqueueWork(() -> {
            // Used = total - free. Garbage not yet collected is included, so this can overstate
            // live memory.
            long postLoadMemory = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
            MemoryCatcher.LOGGER.info("MemoryCatcher: post-load memory = {}",
                    MemorySnapshot.formatBytes(postLoadMemory));

            // Step 1: Build package-to-mod mappings (critical for all other analysis)
            if (ServerConfig.enableModTracking.get()) {
                MemoryCatcher.LOGGER.info("MemoryCatcher: building package-to-mod mappings...");
                PackageModMapper.getInstance().buildMappings();

                if (!PackageModMapper.getInstance().isInitialized()) {
                    MemoryCatcher.LOGGER.error("MemoryCatcher: PackageModMapper failed to initialize! Memory analysis will not work correctly.");
                }

                // Step 2: Run heuristic metaspace estimation
                MemoryCatcher.LOGGER.info("MemoryCatcher: estimating metaspace...");
                // Runs only after buildMappings, so the estimates can be attributed to mods by
                // package.
                MetaspaceEstimator.getInstance().analyze();

                // Step 3: Refresh mod memory tracker with all data
                ModMemoryTracker.getInstance().refresh();

                // Step 4: Run class histogram analysis in background
                if (!ServerConfig.enableShallowHeap.get()) return;
                CompletableFuture.runAsync(() -> {
                    MemoryCatcher.LOGGER.info("MemoryCatcher: running class histogram analysis...");
                    ClassHistogramAnalyzer.getInstance().analyze();

                    // Add heap estimates to mod tracker
                    ModMemoryTracker.getInstance().refresh();

                    MemoryCatcher.LOGGER.info("MemoryCatcher: all analyses complete, {} mods tracked",
                            ModMemoryTracker.getInstance().getModMemoryMap().size());
                });
            }
        });
    }

    /**
     * Record pre-load memory baseline.
     */
    public static void recordPreLoadBaseline() {
        // The option is read only once the config spec is loaded. Before that, no GC is forced and
        // the baseline is taken as is.
        if (ServerConfig.SPEC.isLoaded() && ServerConfig.gcBeforeTracking.get()) {
            System.gc();
        }
        preLoadMemory = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
    }

    /**
     * Get the pre-load memory baseline.
     */
    public static long getPreLoadMemory() {
        return preLoadMemory;
    }
}
