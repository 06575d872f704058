/*
 * Builds a per-mod memory summary from several sources: built-in registry entry counts turned into
 * a weighted byte estimate, init deltas recorded through recordInitDelta, shallow heap from
 * ClassHistogramAnalyzer, Metaspace estimates from MetaspaceEstimator and retained heap from
 * HeapDumpAnalyzer. refreshInternal gathers these into a new map and swaps it into a volatile
 * cache, so readers see either the old map or the new one. getModMemoryMap refreshes on the
 * caller's thread when the cache is older than CACHE_TTL, while getSnapshot returns the cache as
 * it stands. An atomic flag keeps refreshes from overlapping.
 */
package com.bradero.memorycatcher.core;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.ModList;
import net.neoforged.neoforgespi.language.IModInfo;

public class ModMemoryTracker {

    private static final ModMemoryTracker INSTANCE = new ModMemoryTracker();

    /**
     * Assumed bytes per registry entry, keyed by the registry names passed to countRegistry;
     * estimateMemory falls back to DEFAULT_WEIGHT for any name missing here.
     */
    private static final Map<String, Long> REGISTRY_WEIGHTS = Map.of(
            "block", 2560L,
            "item", 1536L,
            "entity_type", 3072L,
            "block_entity_type", 2048L,
            "mob_effect", 1024L,
            "enchantment", 1024L,
            "menu", 512L,
            "sound_event", 256L,
            "particle_type", 512L
    );
    private static final long DEFAULT_WEIGHT = 1024L;

    private volatile Map<String, ModMemoryInfo> cache = Collections.emptyMap();
    /**
     * Cumulative per-mod values fed by recordInitDelta; they are read on each refresh and never
     * cleared by this class.
     */
    private final Map<String, Long> initDeltas = new ConcurrentHashMap<>();
    /**
     * Starting at 0 makes the first getModMemoryMap call exceed the TTL and refresh.
     */
    private volatile long lastUpdateTime = 0;
    /**
     * TTL in milliseconds, compared against System.currentTimeMillis.
     */
    private static final long CACHE_TTL = 3000;

    private final AtomicBoolean refreshing = new AtomicBoolean(false);

    private ModMemoryTracker() {}

    public static ModMemoryTracker getInstance() {
        return INSTANCE;
    }

    public void refresh() {
        // A caller that arrives while another refresh is running returns at once without waiting
        // and keeps the previous cache. Resetting the flag in finally means an exception in
        // refreshInternal cannot block every later refresh.
        if (!refreshing.compareAndSet(false, true)) return;
        try {
            refreshInternal();
        } finally {
            refreshing.set(false);
        }
    }

    private void refreshInternal() {
        Map<String, Map<String, Integer>> registryData = new HashMap<>();

        // Each registry adds one count per key, filling registryData as namespace to (registry
        // name to entry count).
        countRegistry(registryData, "block", BuiltInRegistries.BLOCK);
        countRegistry(registryData, "item", BuiltInRegistries.ITEM);
        countRegistry(registryData, "entity_type", BuiltInRegistries.ENTITY_TYPE);
        countRegistry(registryData, "block_entity_type", BuiltInRegistries.BLOCK_ENTITY_TYPE);
        countRegistry(registryData, "mob_effect", BuiltInRegistries.MOB_EFFECT);
        countRegistry(registryData, "menu", BuiltInRegistries.MENU);
        countRegistry(registryData, "sound_event", BuiltInRegistries.SOUND_EVENT);
        countRegistry(registryData, "particle_type", BuiltInRegistries.PARTICLE_TYPE);

        ClassHistogramAnalyzer histoAnalyzer = ClassHistogramAnalyzer.getInstance();
        MetaspaceEstimator metaspaceEstimator = MetaspaceEstimator.getInstance();
        HeapDumpAnalyzer heapDumpAnalyzer = HeapDumpAnalyzer.getInstance();

        Map<String, ModMemoryInfo> newCache = new HashMap<>();
        ModList modList = ModList.get();

        if (modList != null) {
            for (IModInfo modInfo : modList.getMods()) {
                String modId = modInfo.getModId();
                String modName = modInfo.getDisplayName();
                String modVersion = modInfo.getVersion().toString();

                // A mod with no registry entries gets an empty map and therefore a registry
                // estimate of 0.
                Map<String, Integer> counts = registryData.getOrDefault(modId, Collections.emptyMap());
                long registryEstimate = estimateMemory(counts);

                long initDelta = initDeltas.getOrDefault(modId, 0L);

                long shallowHeap = 0;
                int shallowClassCount = 0;
                var shallowData = histoAnalyzer.getModShallowHeap(modId);
                if (shallowData != null) {
                    shallowHeap = shallowData.getTotalShallowBytes();
                    shallowClassCount = shallowData.getClassCount();
                }

                long metaspaceEstimate = 0;
                int classFileCount = 0;
                var metaData = metaspaceEstimator.getModMetaspace(modId);
                if (metaData != null) {
                    metaspaceEstimate = metaData.getEstimatedMetaspace();
                    classFileCount = metaData.getClassFileCount();
                }

                long retainedHeap = 0;
                var retainedData = heapDumpAnalyzer.getModRetainedHeap(modId);
                if (retainedData != null) {
                    retainedHeap = retainedData.getRetainedBytes();
                }

                // counts is copied so the entry's unmodifiable view does not wrap a map still held
                // in registryData.
                newCache.put(modId, new ModMemoryInfo(modId, modName, modVersion,
                        new HashMap<>(counts), registryEstimate, initDelta,
                        shallowHeap, shallowClassCount,
                        retainedHeap,
                        metaspaceEstimate, classFileCount));
            }
        }

        // Namespaces that have registry entries but match no mod ID still get an entry. It is
        // named after the namespace, has an empty version and zero init, class count, retained and
        // metaspace figures; only registry and shallow heap data apply.
        for (String namespace : registryData.keySet()) {
            if (!newCache.containsKey(namespace)) {
                Map<String, Integer> counts = registryData.get(namespace);
                long registryEstimate = estimateMemory(counts);
                long shallowHeap = 0;
                var shallowData = histoAnalyzer.getModShallowHeap(namespace);
                if (shallowData != null) shallowHeap = shallowData.getTotalShallowBytes();
                newCache.put(namespace, new ModMemoryInfo(namespace, namespace, "",
                        new HashMap<>(counts), registryEstimate, 0, shallowHeap, 0, 0, 0, 0));
            }
        }

        // The new map is published in a single volatile write, and lastUpdateTime is stamped
        // afterwards to restart the TTL.
        cache = Collections.unmodifiableMap(newCache);
        lastUpdateTime = System.currentTimeMillis();
    }

    public Map<String, ModMemoryInfo> getModMemoryMap() {
        // If the refresh is skipped because another thread is already refreshing, the older cache
        // is returned.
        if (System.currentTimeMillis() - lastUpdateTime > CACHE_TTL) {
            refresh();
        }
        return cache;
    }

    public Map<String, ModMemoryInfo> getSnapshot() {
        return cache;
    }

    public boolean isRefreshing() {
        return refreshing.get();
    }

    public List<ModMemoryInfo> getSortedByEstimatedMemory() {
        // Reversed, so the mod with the largest best estimate comes first.
        return getModMemoryMap().values().stream()
                .sorted(Comparator.comparingLong(ModMemoryInfo::getBestEstimate).reversed())
                .collect(Collectors.toList());
    }

    public void recordInitDelta(String modId, long deltaBytes) {
        // merge adds to any earlier value: recording 1000 and then 500 for the same mod stores
        // 1500, which shows up after the next refresh.
        initDeltas.merge(modId, deltaBytes, Long::sum);
    }

    private <T> void countRegistry(Map<String, Map<String, Integer>> data, String registryName, Registry<T> registry) {
        for (ResourceLocation key : registry.keySet()) {
            String namespace = key.getNamespace();
            data.computeIfAbsent(namespace, k -> new HashMap<>())
                    .merge(registryName, 1, Integer::sum);
        }
    }

    /**
     * Example: 10 block and 5 item entries give 10×2560 + 5×1536 = 33,280 bytes.
     */
    private long estimateMemory(Map<String, Integer> counts) {
        long total = 0;
        for (var entry : counts.entrySet()) {
            long weight = REGISTRY_WEIGHTS.getOrDefault(entry.getKey(), DEFAULT_WEIGHT);
            total += weight * entry.getValue();
        }
        return total;
    }

    /**
     * Immutable per-mod record; a zero in a numeric field means that source had no data for the
     * mod.
     */
    public static class ModMemoryInfo {
        private final String modId;
        private final String modName;
        private final String modVersion;
        private final Map<String, Integer> registryCounts;
        private final long registryEstimate;
        private final long initDeltaBytes;
        private final long shallowHeapBytes;
        private final int shallowClassCount;
        private final long retainedHeapBytes;
        private final long metaspaceEstimate;
        private final int classFileCount;

        public ModMemoryInfo(String modId, String modName, String modVersion,
                             Map<String, Integer> registryCounts,
                             long registryEstimate, long initDeltaBytes,
                             long shallowHeapBytes, int shallowClassCount,
                             long retainedHeapBytes,
                             long metaspaceEstimate, int classFileCount) {
            this.modId = modId;
            this.modName = modName;
            this.modVersion = modVersion;
            // Wraps the caller's map in an unmodifiable view, so the caller must not keep mutating
            // it; refreshInternal passes a fresh copy.
            this.registryCounts = Collections.unmodifiableMap(registryCounts);
            this.registryEstimate = registryEstimate;
            this.initDeltaBytes = initDeltaBytes;
            this.shallowHeapBytes = shallowHeapBytes;
            this.shallowClassCount = shallowClassCount;
            this.retainedHeapBytes = retainedHeapBytes;
            this.metaspaceEstimate = metaspaceEstimate;
            this.classFileCount = classFileCount;
        }

        public String getModId() { return modId; }
        public String getModName() { return modName; }
        public String getModVersion() { return modVersion; }
        public Map<String, Integer> getRegistryCounts() { return registryCounts; }
        public long getRegistryEstimate() { return registryEstimate; }
        public long getInitDeltaBytes() { return initDeltaBytes; }
        public long getShallowHeapBytes() { return shallowHeapBytes; }
        public int getShallowClassCount() { return shallowClassCount; }
        public long getRetainedHeapBytes() { return retainedHeapBytes; }
        public long getMetaspaceEstimate() { return metaspaceEstimate; }
        public int getClassFileCount() { return classFileCount; }

        public int getTotalRegistryCount() {
            return registryCounts.values().stream().mapToInt(Integer::intValue).sum();
        }

        // Prefers retained heap, then shallow heap, then the registry-based estimate
        public long getBestEstimate() {
            if (retainedHeapBytes > 0) return retainedHeapBytes;
            if (shallowHeapBytes > 0) return shallowHeapBytes;
            return registryEstimate;
        }

        public long getTotalEstimate() {
            // Uses the same heap preference as getBestEstimate but without the registry fallback,
            // then adds metaspace. For example, retained 0, shallow 4,000,000 and metaspace
            // 2,000,000 give 6,000,000.
            long heap = retainedHeapBytes > 0 ? retainedHeapBytes : shallowHeapBytes;
            return heap + metaspaceEstimate;
        }

        /**
         * These flags test for a value above 0, so a source that reported zero counts as absent.
         */
        public boolean hasShallowData() { return shallowHeapBytes > 0; }
        public boolean hasRetainedData() { return retainedHeapBytes > 0; }
        public boolean hasMetaspaceData() { return metaspaceEstimate > 0; }

        /**
         * Alias of getBestEstimate, so both always return the same value.
         */
        public long getEstimatedBytes() { return getBestEstimate(); }
    }
}
