/*
 * Holds the most recent server memory snapshot received by the client, with the time it arrived,
 * in static volatile fields that any thread can read.
 */
package com.bradero.memorycatcher.client.net;

import com.bradero.memorycatcher.network.ServerMemorySnapshotPayload;

public final class ClientServerMemory {
    private static volatile ServerMemorySnapshotPayload latest;
    private static volatile long lastUpdateTime;

    private ClientServerMemory() {
    }

    public static void update(ServerMemorySnapshotPayload payload) {
        latest = payload;
        lastUpdateTime = System.currentTimeMillis();
    }

    public static ServerMemorySnapshotPayload getLatest() {
        return latest;
    }

    public static long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public static boolean hasData() {
        return latest != null;
    }

    /**
     * Resets to the empty state, so hasData turns false and getLastUpdateTime reads 0.
     */
    public static void clear() {
        latest = null;
        lastUpdateTime = 0L;
    }
}
