// Stand-in for the game's server (Minecraft is not served by any registry): knows whether it is
// dedicated, runs work handed to its thread on each tick, and posts the started and stopping
// events. startDedicated is the host's dedicated-server launch.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

public class MinecraftServer {
    private final boolean dedicated;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public MinecraftServer(boolean dedicated) {
        this.dedicated = dedicated;
    }

    /** Host call: loads the mods as a dedicated server in gameDir and starts the server. */
    public static MinecraftServer startDedicated(Path gameDir) {
        ModLoader.load(Dist.DEDICATED_SERVER, gameDir);
        MinecraftServer server = new MinecraftServer(true);
        server.start();
        return server;
    }

    public boolean isDedicatedServer() {
        return dedicated;
    }

    public void start() {
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(this));
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Host call: one server tick, running the work handed to the server thread. */
    public void tick() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
    }

    /** Host call: stops the server. */
    public void stop() {
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(this));
    }
}
