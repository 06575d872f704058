package com.bradero.memorycatcher.core;

import com.bradero.memorycatcher.Config;

public record MemorySnapshot(
        long timestamp,
        long usedHeap,
        long committedHeap,
        long maxHeap,
        long usedNonHeap,
        long gcCount,
        long gcTime
) {

    /**
     * Measured against max heap, not committed heap. The result is 0 when max is not positive.
     * Example: 768 MB used of 1024 MB gives 75.0, which is MEDIUM.
     */
    public double getUsagePercent() {
        return maxHeap > 0 ? (double) usedHeap / maxHeap * 100.0 : 0.0;
    }

    public UsageLevel getUsageLevel() {
        double pct = getUsagePercent();
        if (pct >= 95.0) return UsageLevel.CRITICAL;
        if (pct >= 80.0) return UsageLevel.HIGH;
        if (pct >= 60.0) return UsageLevel.MEDIUM;
        return UsageLevel.LOW;
    }

    /**
     * With display.unit AUTO (or no client config loaded), below 1 MiB the value is shown in KB.
     * MB gets one decimal under 10, e.g. 5,242,880 bytes gives "5.0 MB". MB or GB forces that unit.
     */
    public static String formatBytes(long bytes) {
        Config.DisplayUnit unit = Config.SPEC.isLoaded() ? Config.displayUnit.get() : Config.DisplayUnit.AUTO;
        if (unit == Config.DisplayUnit.AUTO && bytes < 1024 * 1024) {
            return String.format("%.0f KB", bytes / 1024.0);
        } else if (unit == Config.DisplayUnit.MB || unit == Config.DisplayUnit.AUTO && bytes < 1024L * 1024 * 1024) {
            double mb = bytes / (1024.0 * 1024.0);
            return mb < 10 ? String.format("%.1f MB", mb) : String.format("%.0f MB", mb);
        } else {
            return String.format("%.1f GB", bytes / (1024.0 * 1024.0 * 1024.0));
        }
    }

    public enum UsageLevel {
        LOW, MEDIUM, HIGH, CRITICAL
    }
}
