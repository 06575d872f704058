/*
 * Starts one client with twenty extra block namespaces, then in each test joins a world at a given
 * permission level and reads the Server tab. An operator at level 2 sees the server heap and the
 * top mods, and a level-1 player sees a permission message. openServerTab clears the cached server
 * data first, so an answer left from another test cannot show.
 */
package com.bradero.memorycatcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bradero.memorycatcher.client.net.ClientServerMemory;
import com.bradero.memorycatcher.core.MemoryMonitor;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

class ServerTabTest {

    static Minecraft minecraft;

    @BeforeAll
    static void start() {
        for (int i = 1; i <= 20; i++) {
            // Twenty namespaces, mod1 to mod20, go past the list's limit, so topMods stops at 15.
            BuiltInRegistries.BLOCK.register(ResourceLocation.fromNamespaceAndPath("mod" + i, "block"), i);
        }
        minecraft = Minecraft.start(TestGame.gameDir("", ""));
        // Waits for the first local sample before any test runs.
        TestGame.waitUntil(() -> MemoryMonitor.getInstance().getLatest() != null);
    }

    static String openServerTab(int permissionLevel) {
        ClientServerMemory.clear();
        minecraft.joinSingleplayerWorld(permissionLevel);
        TestGame.openMonitor(minecraft);
        TestGame.clickText(minecraft, "Server");
        // Two ticks allow for the query and its answer.
        minecraft.runTicks(2);
        return minecraft.renderFrame().text();
    }

    @Test
    void anOperatorSeesTheServerHeapAndTopModsRefreshedEvery40Ticks() {
        String text = openServerTab(2);
        assertTrue(text.matches("(?s).*Server Heap\n.*Used: .+ / .+ \\(\\d+％\\)\nCommitted: .+\nNon-heap: .+\n"
                + "GC: \\d+ \\(\\d+ ms\\)\nServer Top Mods\n1\n.+\n.*"), text);
        // 15 entries out of more than 20 candidates are expected.
        assertEquals(15, ClientServerMemory.getLatest().topMods().size());

        ClientServerMemory.clear();
        // 2 ticks plus 37 gives 39 since the tab opened, which is still before the refresh on the
        // 40th tick; the next 2 ticks cross it.
        minecraft.runTicks(37);
        assertTrue(minecraft.renderFrame().text().contains("No data from the server"));
        minecraft.runTicks(2);
        assertTrue(minecraft.renderFrame().text().contains("Server Heap"));
        // Closing the screen lets the next test open it fresh.
        minecraft.screen.onClose();
    }

    @Test
    void aPlayerBelowLevel2GetsNoAnswer() {
        String text = openServerTab(1);
        assertTrue(text.contains("No data from the server\nServer queries need permission level 2"), text);
        // Closing the screen lets the next test open it fresh.
        minecraft.screen.onClose();
    }
}
