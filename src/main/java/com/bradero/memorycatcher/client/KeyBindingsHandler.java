/*
 * Defines the key that opens the memory monitor screen, registers it during key-mapping
 * registration, and polls it on each client tick.
 */
package com.bradero.memorycatcher.client;

import com.bradero.memorycatcher.client.screen.MemoryScreen;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

import org.lwjgl.glfw.GLFW;

public class KeyBindingsHandler {

    public static final String CATEGORY = "key.categories.memorycatcher";

    /**
     * Defaults to the M key under the mod's own category; the strings are translation keys.
     */
    public static final KeyMapping OPEN_MONITOR = new KeyMapping(
        "key.memorycatcher.open_monitor",
        InputConstants.Type.KEYSYM,
        GLFW.GLFW_KEY_M,
        CATEGORY
    );

    public static void register(RegisterKeyMappingsEvent event) {
        // Has to run from RegisterKeyMappingsEvent so that onClientTick polls a registered
        // mapping.
        event.register(OPEN_MONITOR);
    }

    /**
     * Each press of OPEN_MONITOR since the last tick opens a new monitor screen.
     */
    public static void onClientTick(ClientTickEvent.Post event) {
        while (OPEN_MONITOR.consumeClick()) {
            Minecraft.getInstance().setScreen(new MemoryScreen());
        }
    }
}
