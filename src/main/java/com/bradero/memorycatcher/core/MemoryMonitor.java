/*
 * Samples JVM heap, non-heap and garbage collection figures on a single daemon thread at a fixed
 * interval. Each sample is published two ways: as the latest snapshot in an atomic reference, and
 * appended to a MemoryHistory. start first tears down any previous schedule through stop, then
 * builds a fresh history and executor, so it can be called repeatedly; setInterval reuses it to
 * reschedule. Per-collector GC totals sit in a concurrent map that collect overwrites on every
 * sample and getGcCollectorStats copies for readers.
 */
package com.bradero.memorycatcher.core;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public class MemoryMonitor {

    /**
     * Eager singleton behind a private constructor, so all callers share one schedule, one history
     * and one GC map.
     */
    private static final MemoryMonitor INSTANCE = new MemoryMonitor();

    private final AtomicReference<MemorySnapshot> latestSnapshot = new AtomicReference<>();
    private MemoryHistory history;
    private ScheduledExecutorService executor;
    private ScheduledFuture<?> scheduledTask;
    private volatile int intervalMs = 1000;
    private int historyCapacity = 300;

    private MemoryMonitor() {}

    public static MemoryMonitor getInstance() {
        return INSTANCE;
    }

    /**
     * stop runs first so the previous executor is shut down before a new one is created. The
     * history is always replaced, so samples from an earlier run are no longer reachable through
     * getHistory.
     */
    public void start(int intervalMs, int historyCapacity) {
        stop();
        this.intervalMs = intervalMs;
        this.historyCapacity = historyCapacity;
        this.history = new MemoryHistory(historyCapacity);

        executor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "MemoryCatcher-Monitor");
            // A daemon thread keeps the sampler from holding the JVM open at exit.
            t.setDaemon(true);
            return t;
        });

        // With an initial delay of 0, the first sample is taken immediately and later ones follow
        // every intervalMs milliseconds.
        scheduledTask = executor.scheduleAtFixedRate(this::collect, 0, intervalMs, TimeUnit.MILLISECONDS);
    }

    public void stop() {
        if (scheduledTask != null) {
            // cancel(false) does not interrupt a sample already in progress; shutdownNow then
            // stops the executor itself.
            scheduledTask.cancel(false);
            scheduledTask = null;
        }
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    /**
     * Only a changed value restarts sampling, and the restart goes through start, which discards
     * the accumulated history.
     */
    public void setInterval(int intervalMs) {
        if (this.intervalMs != intervalMs) {
            start(intervalMs, historyCapacity);
        }
    }

    private void collect() {
        // Exceptions are swallowed at the end because a scheduleAtFixedRate task that throws has
        // all its later runs suppressed.
        try {
            Runtime rt = Runtime.getRuntime();
            long totalHeap = rt.totalMemory();
            long freeHeap = rt.freeMemory();
            // Used heap is committed minus free, e.g. total 512 MB and free 200 MB give 312 MB
            // used; maxHeap is the upper limit the heap may grow to.
            long usedHeap = totalHeap - freeHeap;
            long maxHeap = rt.maxMemory();

            MemoryMXBean memBean = ManagementFactory.getMemoryMXBean();
            long usedNonHeap = memBean.getNonHeapMemoryUsage().getUsed();

            long currentGcCount = 0;
            long currentGcTime = 0;
            for (GarbageCollectorMXBean gcBean : ManagementFactory.getGarbageCollectorMXBeans()) {
                long count = gcBean.getCollectionCount();
                long time = gcBean.getCollectionTime();

                // GarbageCollectorMXBean reports -1 when a count or time is undefined; clamping to
                // 0 keeps such a collector from lowering the sums.
                long safeCount = count >= 0 ? count : 0;
                long safeTime = time >= 0 ? time : 0;

                currentGcCount += safeCount;
                currentGcTime += safeTime;

                gcCollectorStats.put(gcBean.getName(), new GcCollectorStat(safeCount, safeTime));
            }

            MemorySnapshot snapshot = new MemorySnapshot(
                    System.currentTimeMillis(),
                    usedHeap, totalHeap, maxHeap,
                    usedNonHeap,
                    currentGcCount, currentGcTime
            );

            latestSnapshot.set(snapshot);
            // history is null only until start has run once.
            if (history != null) {
                history.add(snapshot);
            }
        } catch (Exception ignored) {
        }
    }

    public MemorySnapshot getLatest() {
        return latestSnapshot.get();
    }

    public MemoryHistory getHistory() {
        return history;
    }

    public boolean isRunning() {
        // Returns false after stop, because stop nulls scheduledTask.
        return scheduledTask != null && !scheduledTask.isCancelled();
    }

    public int getIntervalMs() {
        return intervalMs;
    }

    /** GC 收集器实时统计 */
    public record GcCollectorStat(long count, long time) {}

    private final Map<String, GcCollectorStat> gcCollectorStats = new ConcurrentHashMap<>();

    public Map<String, GcCollectorStat> getGcCollectorStats() {
        // A copy is returned so callers get a stable view while collect keeps overwriting entries.
        return new HashMap<>(gcCollectorStats);
    }
}
