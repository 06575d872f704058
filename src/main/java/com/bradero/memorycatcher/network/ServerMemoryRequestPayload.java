/*
 * Empty marker a client sends to ask for a server memory snapshot. Its unit codec writes no data
 * and always decodes to the shared INSTANCE, and TYPE is the id the registrar routes it by.
 */
package com.bradero.memorycatcher.network;

import com.bradero.memorycatcher.MemoryCatcher;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Client → Server: request a fresh server memory snapshot.
 */
public record ServerMemoryRequestPayload() implements CustomPacketPayload {
    public static final ServerMemoryRequestPayload INSTANCE = new ServerMemoryRequestPayload();
    public static final Type<ServerMemoryRequestPayload> TYPE =
        new Type<>(MemoryCatcher.id("server_memory_request"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ServerMemoryRequestPayload> CODEC =
        StreamCodec.unit(INSTANCE);

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
