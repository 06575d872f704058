// Stand-in for the game's ClientPacketListener (Minecraft is not served by any registry): the
// client's connection to a server, and the server-side player at its other end.
package net.minecraft.client.multiplayer;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public record ClientPacketListener(MinecraftServer server, ServerPlayer serverPlayer) {
}
