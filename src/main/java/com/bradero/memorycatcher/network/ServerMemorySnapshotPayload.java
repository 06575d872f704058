/*
 * Carries one server memory snapshot to a client: heap and non-heap totals, GC totals, the
 * sampling interval, per-collector GC stats and the top mods. CODEC encodes through write and
 * decodes through the buffer constructor, so both must keep the same field order. That order is
 * six longs, a varint interval, then two count-prefixed lists.
 */
package com.bradero.memorycatcher.network;

import com.bradero.memorycatcher.MemoryCatcher;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Server → Client: lightweight memory snapshot on demand.
 */
public record ServerMemorySnapshotPayload(
    long usedHeap,
    long committedHeap,
    long maxHeap,
    long usedNonHeap,
    long gcCount,
    long gcTime,
    int intervalMs,
    List<GcStat> gcStats,
    List<ModEntry> topMods
) implements CustomPacketPayload {

    public record GcStat(String name, long count, long time) {}
    public record ModEntry(String modId, String modName, long bestEstimate, long totalEstimate) {}

    public static final Type<ServerMemorySnapshotPayload> TYPE =
        new Type<>(MemoryCatcher.id("server_memory_snapshot"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ServerMemorySnapshotPayload> CODEC =
        StreamCodec.ofMember(ServerMemorySnapshotPayload::write, ServerMemorySnapshotPayload::new);

    public ServerMemorySnapshotPayload(RegistryFriendlyByteBuf buf) {
        // Java evaluates these arguments left to right, which makes the reads match write's order
        // exactly, including the GC list before the mod list.
        this(
            buf.readLong(), buf.readLong(), buf.readLong(),
            buf.readLong(), buf.readLong(), buf.readLong(),
            buf.readVarInt(),
            readGcStats(buf), readMods(buf)
        );
    }

    public void write(RegistryFriendlyByteBuf buf) {
        buf.writeLong(usedHeap);
        buf.writeLong(committedHeap);
        buf.writeLong(maxHeap);
        buf.writeLong(usedNonHeap);
        buf.writeLong(gcCount);
        buf.writeLong(gcTime);
        buf.writeVarInt(intervalMs);

        // The count prefix tells readGcStats how many entries follow. For example, two collectors
        // give varint 2 followed by two groups of string, long, long.
        buf.writeVarInt(gcStats.size());
        for (GcStat s : gcStats) {
            buf.writeUtf(s.name());
            buf.writeLong(s.count());
            buf.writeLong(s.time());
        }

        buf.writeVarInt(topMods.size());
        for (ModEntry m : topMods) {
            buf.writeUtf(m.modId());
            buf.writeUtf(m.modName());
            buf.writeLong(m.bestEstimate());
            buf.writeLong(m.totalEstimate());
        }
    }

    private static List<GcStat> readGcStats(RegistryFriendlyByteBuf buf) {
        int n = buf.readVarInt();
        // The count read from the wire sets both the loop bound and the list's initial capacity.
        List<GcStat> list = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            list.add(new GcStat(buf.readUtf(), buf.readLong(), buf.readLong()));
        }
        return list;
    }

    private static List<ModEntry> readMods(RegistryFriendlyByteBuf buf) {
        int n = buf.readVarInt();
        List<ModEntry> list = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            // Reads modId before modName, matching the write order; swapping either side would
            // silently exchange the two strings.
            list.add(new ModEntry(buf.readUtf(), buf.readUtf(), buf.readLong(), buf.readLong()));
        }
        return list;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
