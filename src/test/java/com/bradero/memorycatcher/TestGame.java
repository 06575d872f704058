package com.bradero.memorycatcher;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

import org.lwjgl.glfw.GLFW;

/**
 * Test helper: a game directory holding the given config files, and a player's clicks aimed at
 * text drawn on screen.
 */
final class TestGame {

    private TestGame() {}

    static Path gameDir(String clientToml, String commonToml) {
        try {
            Path dir = Files.createTempDirectory("memorycatcher-game");
            Files.createDirectories(dir.resolve("config"));
            Files.writeString(dir.resolve("config/memorycatcher-client.toml"), clientToml);
            Files.writeString(dir.resolve("config/memorycatcher-common.toml"), commonToml);
            return dir;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Starts the client with these configs and joins a single-player world. */
    static Minecraft joinWorld(String clientToml, String commonToml, int permissionLevel) {
        Minecraft minecraft = Minecraft.start(gameDir(clientToml, commonToml));
        minecraft.joinSingleplayerWorld(permissionLevel);
        return minecraft;
    }

    /** Presses the monitor key (M) and lets the next tick open the screen. */
    static void openMonitor(Minecraft minecraft) {
        minecraft.pressKey(GLFW.GLFW_KEY_M);
        minecraft.runTicks(1);
    }

    /** The first string drawn in the frame that equals text, else the first that starts with it. */
    static GuiGraphics.DrawnText find(GuiGraphics frame, String prefix) {
        return frame.drawnText().stream().filter(t -> t.text().equals(prefix)).findFirst()
                .or(() -> frame.drawnText().stream().filter(t -> t.text().startsWith(prefix)).findFirst())
                .orElseGet(() -> fail("\"" + prefix + "\" is not on screen:\n" + frame.text()));
    }

    /** Clicks the topmost (last drawn) text on screen that equals label. */
    static void clickText(Minecraft minecraft, String label) {
        GuiGraphics frame = minecraft.renderFrame();
        GuiGraphics.DrawnText text = frame.drawnText().stream().filter(t -> t.text().equals(label))
                .reduce((first, second) -> second)
                .orElseGet(() -> fail("\"" + label + "\" is not on screen:\n" + frame.text()));
        minecraft.click(text.x() + 2, text.y() + 2);
    }

    static void waitUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) fail("condition not met within 60 s");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
