/*
 * Points the heap-dump directory at a regular file, so the first dump from the Mods tab fails. It
 * then checks that the analyzer's status message appears in the "Error: " line of the screen.
 * After the file is deleted, a second click must run the dump again and reach COMPLETE.
 */
package com.bradero.memorycatcher;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.bradero.memorycatcher.core.HeapDumpAnalyzer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;

class HeapDumpFailureTest {

    @Test
    void aFailedDumpShowsItsMessageAndTheNextClickStartsAgain() throws Exception {
        // A regular file where a directory is expected makes writing the dump fail.
        Path notADirectory = Files.createTempFile("dumps", ".txt");
        Minecraft minecraft = TestGame.joinWorld("",
                "[analysis]\nheapDumpDirectory = \"" + notADirectory.toString().replace("\\", "/") + "\"\n", 0);
        TestGame.openMonitor(minecraft);
        TestGame.clickText(minecraft, "Mods");

        TestGame.clickText(minecraft, "Heap dump");
        TestGame.waitUntil(() -> HeapDumpAnalyzer.getInstance().getState() == HeapDumpAnalyzer.State.ERROR);
        String message = HeapDumpAnalyzer.getInstance().getStatusMessage();
        // The text shown after "Error: " must equal the analyzer's own status message.
        assertEquals(message, TestGame.find(minecraft.renderFrame(), "Error: ").text());

        // With the obstacle gone, the next click runs again and succeeds.
        Files.delete(notADirectory);
        TestGame.clickText(minecraft, "Heap dump");
        TestGame.waitUntil(() -> HeapDumpAnalyzer.getInstance().getState() == HeapDumpAnalyzer.State.COMPLETE);
    }
}
