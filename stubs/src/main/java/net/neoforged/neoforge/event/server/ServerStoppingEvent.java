// Stand-in for NeoForge's ServerStoppingEvent (NeoForge is not served by any registry): posted on
// the game bus when a server stops.
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.Event;

public class ServerStoppingEvent extends Event {
    public ServerStoppingEvent(MinecraftServer server) {
    }
}
