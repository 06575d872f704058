/*
 * Joins a world and presses M, then checks that the monitor opens only on the following tick and
 * that Escape closes it to no screen.
 */
package com.bradero.memorycatcher;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.bradero.memorycatcher.client.screen.MemoryScreen;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import net.minecraft.client.Minecraft;

class OpenMonitorTest {

    @Test
    void pressingTheKeyOpensTheMonitorAndEscapeClosesIt() {
        Minecraft minecraft = TestGame.joinWorld("", "", 0);

        minecraft.pressKey(GLFW.GLFW_KEY_M);
        // The key press is handled during a tick, so no screen is open until the next runTicks
        // call.
        assertNull(minecraft.screen);
        minecraft.runTicks(1);
        assertInstanceOf(MemoryScreen.class, minecraft.screen);

        minecraft.pressKey(GLFW.GLFW_KEY_ESCAPE);
        assertNull(minecraft.screen);
    }
}
