package com.bradero.memorycatcher.core;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Keeps the newest snapshots up to a fixed capacity, dropping the oldest. The monitor thread
 * writes and the render thread reads, so every method holds the lock for its whole work.
 */
public class MemoryHistory {

    private final int capacity;
    private final Deque<MemorySnapshot> snapshots = new ArrayDeque<>();

    public MemoryHistory(int capacity) {
        this.capacity = capacity;
    }

    public synchronized void add(MemorySnapshot snapshot) {
        if (snapshots.size() >= capacity) {
            snapshots.removeFirst();
        }
        snapshots.addLast(snapshot);
    }

    /**
     * A copy, oldest first, that the caller may keep.
     */
    public synchronized List<MemorySnapshot> getAll() {
        return new ArrayList<>(snapshots);
    }

    public synchronized int getSize() {
        return snapshots.size();
    }

    public int getCapacity() {
        return capacity;
    }

    /**
     * The largest usedHeap kept, or 0 when empty.
     */
    public synchronized long getPeakUsed() {
        return snapshots.stream().mapToLong(MemorySnapshot::usedHeap).max().orElse(0);
    }

    /**
     * The mean usedHeap kept, or 0 when empty.
     */
    public synchronized long getAverageUsed() {
        return (long) snapshots.stream().mapToLong(MemorySnapshot::usedHeap).average().orElse(0);
    }
}
