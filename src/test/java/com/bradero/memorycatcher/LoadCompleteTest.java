/*
 * Builds a game folder whose mods folder holds a small jar declaring the mod jarmod, and starts
 * the game with standard error captured. It waits for the log line saying all analyses are
 * complete. It then checks the package-to-mod mapping, jarmod's metaspace estimate,
 * memorycatcher's shallow-heap data, the tracked mod names, and that the completion line comes
 * last in the log.
 */
package com.bradero.memorycatcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bradero.memorycatcher.core.ClassHistogramAnalyzer;
import com.bradero.memorycatcher.core.MetaspaceEstimator;
import com.bradero.memorycatcher.core.ModMemoryTracker;
import com.bradero.memorycatcher.core.PackageModMapper;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;

class LoadCompleteTest {

    @Test
    void mapsEveryModFileEstimatesMetaspaceAndRunsTheHistogram() throws Exception {
        Path gameDir = TestGame.gameDir("", "");
        Files.createDirectories(gameDir.resolve("mods"));
        try (OutputStream out = Files.newOutputStream(gameDir.resolve("mods/jarmod.jar"));
             JarOutputStream jar = new JarOutputStream(out)) {
            // The descriptor gives jarmod the display name checked later through ModMemoryTracker.
            jar.putNextEntry(new JarEntry("META-INF/neoforge.mods.toml"));
            jar.write("[[mods]]\nmodId = \"jarmod\"\ndisplayName = \"Jar Mod\"\nversion = \"2.0\"\n"
                    .getBytes(StandardCharsets.UTF_8));
            jar.putNextEntry(new JarEntry("org/jarmod/Main.class"));
            // Class entries of 1000 and 500 bytes; the expected estimate of 3000 below is twice
            // their 1500-byte total.
            jar.write(new byte[1000]);
            jar.putNextEntry(new JarEntry("org/jarmod/util/Helper.class"));
            jar.write(new byte[500]);
        }
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream stderr = System.err;
        // Standard error is captured to read the log; the finally block restores it even if the
        // wait times out.
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
        try {
            Minecraft.start(gameDir);
            TestGame.waitUntil(() -> log.toString(StandardCharsets.UTF_8).contains("all analyses complete"));
        } finally {
            System.setErr(stderr);
        }

        PackageModMapper mapper = PackageModMapper.getInstance();
        assertEquals("memorycatcher", mapper.getModId("com.bradero.memorycatcher.core.MemoryMonitor"));
        // The package of a class entry in the jar maps to jarmod.
        assertEquals("jarmod", mapper.getModId("org.jarmod.util.Helper"));
        // Longest prefix: a package under a mapped one belongs to the same mod.
        assertEquals("jarmod", mapper.getModId("org.jarmod.util.deep.Thing"));
        // Classes from packages that no mod file supplies map to "unknown".
        assertEquals("unknown", mapper.getModId("net.minecraft.client.Minecraft"));
        assertEquals(3000, MetaspaceEstimator.getInstance().getModMetaspace("jarmod").getEstimatedMetaspace());
        // The histogram must find live objects of this mod's own classes.
        assertTrue(ClassHistogramAnalyzer.getInstance().getModShallowHeap("memorycatcher").getTotalShallowBytes() > 0);
        var mods = ModMemoryTracker.getInstance().getSnapshot();
        assertEquals("Jar Mod", mods.get("jarmod").getModName());
        assertTrue(mods.get("memorycatcher").hasShallowData());
        // The completion line must be the last one logged, and its count must match the size of
        // the tracker's snapshot.
        String lastLine = log.toString(StandardCharsets.UTF_8).strip().lines().reduce((a, b) -> b).orElseThrow();
        assertTrue(lastLine.endsWith("all analyses complete, " + mods.size() + " mods tracked"), lastLine);
    }
}
