/*
 * Drives the client from the Mods tab into one mod's detail screen and checks the screen's layout,
 * its class-list scrolling and both ways back. The test first registers one block and one item
 * under the mod's own namespace, so the registry section has known counts. It then waits for the
 * histogram to hold this mod's shallow heap and opens the monitor by clicking drawn text. The
 * frame regex fixes the order of the sections. The class list is then wheeled down and back up,
 * and Back and Escape must each return to MemoryScreen.
 */
package com.bradero.memorycatcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bradero.memorycatcher.client.screen.MemoryScreen;
import com.bradero.memorycatcher.client.screen.ModDetailScreen;
import com.bradero.memorycatcher.core.ClassHistogramAnalyzer;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

class ModDetailTest {

    @Test
    void aModRowOpensItsDetailsAndBackOrEscapeReturns() {
        // Registering the same id in both registries gives "Total: 2 entries" with block: 1 and
        // item: 1, in either order, as the regex allows.
        BuiltInRegistries.BLOCK.register(MemoryCatcher.id("gauge"), "gauge");
        BuiltInRegistries.ITEM.register(MemoryCatcher.id("gauge"), "gauge");
        Minecraft minecraft = TestGame.joinWorld("", "", 0);
        // Top Classes is filled from this mod's histogram data; without this wait the list could
        // be empty and the scroll checks below would fail.
        TestGame.waitUntil(() -> ClassHistogramAnalyzer.getInstance().getModShallowHeap(MemoryCatcher.MODID) != null);
        TestGame.openMonitor(minecraft);
        TestGame.clickText(minecraft, "Mods");
        // One tick lets the tab switch take effect before a mod row is clicked.
        minecraft.runTicks(1);

        TestGame.clickText(minecraft, "MemoryCatcher");
        assertInstanceOf(ModDetailScreen.class, minecraft.screen);
        GuiGraphics frame = minecraft.renderFrame();
        // Retained heap reads "-" because no heap dump has run in this test.
        assertTrue(frame.text().matches("(?s)MemoryCatcher - Mod Details\nID: memorycatcher  Version: 1\\.0\\.0\n"
                + "Memory Dimensions\n.*Registry\n4 KB\nShallow heap\n.+\nMetaspace\n.+\nRetained heap\n-\n"
                + "Registry Entries\n.*Total: 2 entries \\(~4 KB\\)\n(block: 1\nitem: 1|item: 1\nblock: 1)\n"
                + "Top Classes\n.*Class\nInstances\nSize\n\\d+ classes, \\d+ instances\n\\.\\..+\nBack\n"), frame.text());

        // Class rows are drawn starting with "..", so find returns the first visible one.
        String firstClass = TestGame.find(frame, "..").text();
        // A negative wheel amount scrolls down, and one notch must change the top row.
        minecraft.scroll(100, 300, -1);
        assertNotEquals(firstClass, TestGame.find(minecraft.renderFrame(), "..").text());

        // Wheeled down to the end, the last of the top classes is the panel's bottom row.
        minecraft.scroll(100, 300, -20);
        List<String> rows = minecraft.renderFrame().drawnText().stream().map(GuiGraphics.DrawnText::text)
                .filter(t -> t.startsWith("..")).toList();
        List<ClassHistogramAnalyzer.ClassInfo> classes = ClassHistogramAnalyzer.getInstance()
                .getModShallowHeap(MemoryCatcher.MODID).getTopClasses();
        // There are more classes than visible rows, so the list really had to scroll.
        assertTrue(classes.size() > rows.size(), rows.toString());
        // substring(1) turns a row such as "..Foo" into ".Foo", so the match ends at a package
        // boundary of a name like "com.x.Foo".
        assertTrue(classes.get(classes.size() - 1).className().endsWith(rows.get(rows.size() - 1).substring(1)), rows.toString());
        minecraft.scroll(100, 300, 20);
        // Twenty notches up is more than was scrolled down, so the list stops at the top and the
        // first row returns.
        assertEquals(firstClass, TestGame.find(minecraft.renderFrame(), "..").text());

        TestGame.clickText(minecraft, "Back");
        assertInstanceOf(MemoryScreen.class, minecraft.screen);
        // The detail screen is reopened so that Escape is checked on its own, apart from Back.
        TestGame.clickText(minecraft, "MemoryCatcher");
        minecraft.pressKey(GLFW.GLFW_KEY_ESCAPE);
        assertInstanceOf(MemoryScreen.class, minecraft.screen);
    }
}
