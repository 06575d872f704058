package example;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;

/**
 * The start: does the host's part of a run on the stand-in game, and no more. The run folder holds
 * config/memorycatcher-client.toml and config/memorycatcher-common.toml.
 * <ul>
 *   <li>{@code client <runFolder> <permissionLevel>}: loads the mods as a client, joins a
 *   single-player world as a player of that permission level, runs two seconds of ticks, presses
 *   the key the mod registered once and prints the text of the next frame.</li>
 *   <li>{@code server <runFolder>}: loads the mods as a dedicated server, starts it and ticks it
 *   until a {@code stop} line is read or standard input closes, then stops it.</li>
 * </ul>
 */
public final class Start {

    private static final int TICK_MS = 50;

    public static void main(String[] args) throws Exception {
        Path runFolder = Path.of(args[1]);
        if (args[0].equals("client")) {
            Minecraft minecraft = Minecraft.start(runFolder);
            minecraft.joinSingleplayerWorld(Integer.parseInt(args[2]));
            tick(minecraft, 40);
            for (KeyMapping mapping : Minecraft.KEY_MAPPINGS) minecraft.pressKey(mapping.getKeyCode());
            tick(minecraft, 1);
            System.out.print(minecraft.renderFrame().text());
        } else {
            MinecraftServer server = MinecraftServer.startDedicated(runFolder);
            // Like a dedicated server's console: a typed "stop" line, or the end of input, stops it.
            Thread input = new Thread(() -> {
                try (BufferedReader console = new BufferedReader(new InputStreamReader(System.in))) {
                    for (String line; (line = console.readLine()) != null && !line.trim().equals("stop"); ) {
                    }
                } catch (IOException ignored) {
                }
            });
            input.start();
            while (input.isAlive()) {
                server.tick();
                Thread.sleep(TICK_MS);
            }
            server.stop();
        }
    }

    private static void tick(Minecraft minecraft, int ticks) throws InterruptedException {
        for (int i = 0; i < ticks; i++) {
            minecraft.runTicks(1);
            Thread.sleep(TICK_MS);
        }
    }
}
