/*
 * Lets a client ask the server for its current memory state and get back one snapshot. Both
 * payloads are registered together. On the server, handleRequest runs on the main thread through
 * enqueueWork. It checks the config flag, that the sender is a server player, and that the player
 * has permission level 2. If every check passes, it replies to that player only with
 * buildSnapshot(), which combines the latest MemoryMonitor reading with the head of
 * ModMemoryTracker's ranking. On the client, handleSnapshot passes the received payload to
 * ClientServerMemory, also through enqueueWork.
 */
package com.bradero.memorycatcher.network;

import com.bradero.memorycatcher.ServerConfig;
import com.bradero.memorycatcher.client.net.ClientServerMemory;
import com.bradero.memorycatcher.core.MemoryMonitor;
import com.bradero.memorycatcher.core.ModMemoryTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Registers networking payloads that allow clients to request on-demand server memory snapshots.
 */
public final class ModNetworking {
    private ModNetworking() {}

    /**
     * Caps how many ranked mods go into one snapshot, which keeps the payload bounded. For
     * example, with 40 tracked mods only the first 15 of the sorted list are sent.
     */
    private static final int MAX_TOP_MODS = 15;

    public static void register(RegisterPayloadHandlersEvent event) {
        // Both payloads share the registrar version string "1", so a change to either wire format
        // belongs with a new value here.
        PayloadRegistrar registrar = event.registrar("1");
        // Client -> Server: request a fresh memory snapshot
        registrar.playToServer(
            ServerMemoryRequestPayload.TYPE,
            ServerMemoryRequestPayload.CODEC,
            ModNetworking::handleRequest
        );
        // Server -> Client: send the snapshot
        registrar.playToClient(
            ServerMemorySnapshotPayload.TYPE,
            ServerMemorySnapshotPayload.CODEC,
            ModNetworking::handleSnapshot
        );
    }

    private static void handleRequest(ServerMemoryRequestPayload payload, IPayloadContext context) {
        // Each failed check returns without sending anything, so a refused client gets no reply at
        // all.
        context.enqueueWork(() -> {
            if (!ServerConfig.allowClientQuery.get()) return;
            var player = context.player();
            // context.player() is typed more broadly than ServerPlayer; the pattern match both
            // filters and casts before the permission call.
            if (!(player instanceof ServerPlayer sp)) return;
            // Permission check: only players with OP level 2+ can query
            if (!sp.hasPermissions(2)) return;
            PacketDistributor.sendToPlayer(sp, buildSnapshot());
        });
    }

    private static void handleSnapshot(ServerMemorySnapshotPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            ClientServerMemory.update(payload);
        });
    }

    /**
     * If MemoryMonitor has no snapshot yet, the six heap and GC totals fall back to 0. The
     * interval, per-collector GC stats and mod ranking are still filled in from their own sources.
     */
    public static ServerMemorySnapshotPayload buildSnapshot() {
        var snap = MemoryMonitor.getInstance().getLatest();
        long used = snap != null ? snap.usedHeap() : 0;
        long committed = snap != null ? snap.committedHeap() : 0;
        long max = snap != null ? snap.maxHeap() : 0;
        long nonHeap = snap != null ? snap.usedNonHeap() : 0;
        long gcCount = snap != null ? snap.gcCount() : 0;
        long gcTime = snap != null ? snap.gcTime() : 0;
        int interval = MemoryMonitor.getInstance().getIntervalMs();

        List<ServerMemorySnapshotPayload.GcStat> gcStats = new ArrayList<>();
        for (Map.Entry<String, MemoryMonitor.GcCollectorStat> e :
                MemoryMonitor.getInstance().getGcCollectorStats().entrySet()) {
            gcStats.add(new ServerMemorySnapshotPayload.GcStat(e.getKey(), e.getValue().count(), e.getValue().time()));
        }

        List<ServerMemorySnapshotPayload.ModEntry> topMods = new ArrayList<>();
        var sorted = ModMemoryTracker.getInstance().getSortedByEstimatedMemory();
        // Stops at whichever comes first, the end of the ranking or MAX_TOP_MODS, so a short list
        // is sent whole.
        for (int i = 0; i < sorted.size() && i < MAX_TOP_MODS; i++) {
            var info = sorted.get(i);
            topMods.add(new ServerMemorySnapshotPayload.ModEntry(
                info.getModId(),
                info.getModName(),
                info.getBestEstimate(),
                info.getTotalEstimate()
            ));
        }

        return new ServerMemorySnapshotPayload(used, committed, max, nonHeap, gcCount, gcTime,
            interval, gcStats, topMods);
    }
}
