/*
 * Shares one client, in a world with the Mods tab open, across three tests of the tab's table, so
 * the screen's state carries from one test to the next. Setup adds twelve item namespaces that
 * match no mod, points heap dumps at a fresh temporary directory and waits for histogram data.
 * cell finds a table value by pairing a row label's y with a column header's x. names lists what
 * is drawn in the Mod column below its header. The tests cover sorting, scrolling and tooltips, a
 * heap dump filling the Retained column, and the Refresh button's busy state.
 */
package com.bradero.memorycatcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bradero.memorycatcher.client.ui.UITheme;
import com.bradero.memorycatcher.core.ClassHistogramAnalyzer;
import com.bradero.memorycatcher.core.HeapDumpAnalyzer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

class ModsTabTest {

    static Minecraft minecraft;
    static Path dumps;

    @BeforeAll
    static void openModsTab() throws Exception {
        // Twelve registry namespaces that match no mod, so the list has 15 rows and can scroll.
        for (int i = 1; i <= 12; i++) {
            // The %02d pattern gives ns01 to ns12, so sorting by name keeps numeric order; the
            // integer i is the object registered.
            BuiltInRegistries.ITEM.register(ResourceLocation.fromNamespaceAndPath(String.format("ns%02d", i), "thing"), i);
        }
        dumps = Files.createTempDirectory("dumps");
        // Backslashes become forward slashes so that a Windows path stays valid inside a TOML
        // basic string, where a backslash starts an escape.
        minecraft = TestGame.joinWorld("", "[analysis]\nheapDumpDirectory = \"" + dumps.toString().replace("\\", "/") + "\"\n", 0);
        TestGame.waitUntil(() -> ClassHistogramAnalyzer.getInstance().hasData());
        TestGame.openMonitor(minecraft);
        TestGame.clickText(minecraft, "Mods");
    }

    /** The text of the cell in the row of rowName under the column headed columnHeader. */
    static String cell(GuiGraphics frame, String rowName, String columnHeader) {
        // Rows and headers are matched on exact drawn coordinates, so this works only when the
        // cell text is drawn at the header's x.
        int y = TestGame.find(frame, rowName).y();
        int x = TestGame.find(frame, columnHeader).x();
        // orElseThrow fails the test when nothing is drawn at that spot.
        return frame.drawnText().stream().filter(t -> t.y() == y && t.x() == x).findFirst().orElseThrow().text();
    }

    /**
     * Returns every text at the header's x below the header, which is only the rows currently
     * visible.
     */
    static List<String> names(GuiGraphics frame) {
        GuiGraphics.DrawnText header = TestGame.find(frame, "Mod");
        return frame.drawnText().stream().filter(t -> t.x() == header.x() && t.y() > header.y())
                .map(GuiGraphics.DrawnText::text).toList();
    }

    @Test
    void listsModsAndNamespacesWithTotalsSortingScrollingAndTooltips() {
        GuiGraphics frame = minecraft.renderFrame();
        // The "#" column starts the header, rank 1 is the first row, and a Total row must follow.
        assertTrue(frame.text().matches("(?s).*#\nMod\nShallow\nMetaspace\nRetained\nTotal\n1\n.*Total\n.*"), frame.text());
        // The 15 rows (3 mods plus 12 namespaces) do not all fit, and only 8 are visible at once.
        assertEquals(8, names(frame).size());
        assertNotEquals("-", cell(frame, "Total", "Metaspace"));

        TestGame.clickText(minecraft, "Name");
        List<String> byName = names(minecraft.renderFrame());
        // Sorting by name is case-insensitive, and the first eight names are expected in this
        // order; ns06 onward lie below the visible area.
        assertEquals(List.of("Minecraft", "MemoryCatcher", "NeoForge", "ns01", "ns02", "ns03", "ns04", "ns05")
                .stream().sorted(String.CASE_INSENSITIVE_ORDER).toList(), byName);

        GuiGraphics.DrawnText first = TestGame.find(minecraft.renderFrame(), byName.get(0));
        // One notch down moves the list by exactly one row.
        minecraft.scroll(first.x(), first.y(), -1);
        assertEquals(byName.get(1), names(minecraft.renderFrame()).get(0));

        // The mouse rests where the first row was drawn, which now shows the second name, so the
        // tooltip belongs to byName.get(1).
        minecraft.moveMouse(first.x(), first.y());
        String hovered = minecraft.renderFrame().text();
        assertTrue(hovered.matches("(?s).*\n" + byName.get(1) + "\nID: .+  v.*Registry: .+ obj\\).*Click for details\n.*"), hovered);

        minecraft.scroll(first.x(), first.y(), -20);
        // Twenty notches down stops at the bottom, showing the last 8 of the 15 rows, ns05 to
        // ns12.
        assertEquals(List.of("ns05", "ns06", "ns07", "ns08", "ns09", "ns10", "ns11", "ns12"), names(minecraft.renderFrame()));
        minecraft.scroll(first.x(), first.y(), 20);
        assertEquals(byName, names(minecraft.renderFrame()));
    }

    @Test
    void heapDumpFillsTheRetainedColumnDeletesTheDumpAndCanRunAgain() throws Exception {
        // Before any dump, the Retained cell reads "-".
        assertEquals("-", cell(minecraft.renderFrame(), "MemoryCatcher", "Retained"));
        TestGame.clickText(minecraft, "Heap dump");
        String progress = minecraft.renderFrame().text();
        // The progress text uses a full-width ％ sign, as drawn.
        assertTrue(progress.matches("(?s).*heap dump\\.\\.\\. \\(\\d+％\\).*"), progress);
        TestGame.waitUntil(() -> minecraft.renderFrame().text().contains("Retained heap ready"));
        // The extra ticks let the table pick up the retained figures.
        minecraft.runTicks(20);

        assertNotEquals("-", cell(minecraft.renderFrame(), "MemoryCatcher", "Retained"));
        try (Stream<Path> left = Files.list(dumps)) {
            // The dump file must be deleted once it has been analysed.
            assertEquals(0, left.count());
        }
        TestGame.clickText(minecraft, "Heap dump");
        // A second run starts at once on the click; waiting for COMPLETE keeps this dump from
        // running into the other tests.
        assertEquals(HeapDumpAnalyzer.State.DUMPING, HeapDumpAnalyzer.getInstance().getState());
        TestGame.waitUntil(() -> HeapDumpAnalyzer.getInstance().getState() == HeapDumpAnalyzer.State.COMPLETE);
    }

    @Test
    void refreshIsDisabledUntilTheRefreshHasRun() {
        TestGame.clickText(minecraft, "Refresh");
        // While the refresh runs, the label changes and is drawn in the muted color.
        assertEquals(UITheme.colors().textMuted(), TestGame.find(minecraft.renderFrame(), "Refreshing...").color());
        TestGame.waitUntil(() -> {
            // Each poll runs a tick, because the screen updates on ticks.
            minecraft.runTicks(1);
            return !minecraft.renderFrame().text().contains("Refreshing...");
        });
        // find fails the test if "Refresh" is absent, so this line asserts that the label has come
        // back.
        TestGame.find(minecraft.renderFrame(), "Refresh");
    }
}
