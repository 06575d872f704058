/*
 * Starts the client with a light theme, an out-of-range refresh interval and history capacity, and
 * a metaspace factor of 3.0, then checks that each setting has taken effect once setup returns.
 */
package com.bradero.memorycatcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bradero.memorycatcher.client.ui.UITheme;
import com.bradero.memorycatcher.core.MemoryMonitor;
import com.bradero.memorycatcher.core.MetaspaceEstimator;

import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;

class ModLoadTest {

    @Test
    void loadsConfigsAndAppliesThemeFactorAndMonitorSettingsAtSetup() {
        Minecraft.start(TestGame.gameDir(
                "[display]\nuiTheme = \"light\"\n",
                "[monitor]\nrefreshInterval = 50000\nhistoryCapacity = 10\n[analysis]\nmetaspaceFactor = 3.0\n"));

        assertEquals(UITheme.Mode.LIGHT, UITheme.getMode());
        // Both values lie outside their ranges and are clamped; the rest keep their defaults.
        assertEquals(10000, MemoryMonitor.getInstance().getIntervalMs());
        // 50000 ms lands at 10000 and a capacity of 10 at 60, so those are the upper and lower
        // bounds the settings are held to.
        assertEquals(60, MemoryMonitor.getInstance().getHistory().getCapacity());
        assertTrue(MemoryMonitor.getInstance().isRunning());
        // Neither key appears in the given files, so these assertions check the defaults.
        assertEquals(false, Config.showHud.get());
        assertEquals(true, ServerConfig.enableModTracking.get());
        var meta = MetaspaceEstimator.getInstance().getModMetaspace(MemoryCatcher.MODID);
        assertTrue(meta.getTotalClassFileSize() > 0);
        // The estimate is the class-file bytes times the factor, truncated to a long; for example,
        // 1000 bytes gives 3000.
        assertEquals((long) (meta.getTotalClassFileSize() * 3.0), meta.getEstimatedMetaspace());
    }
}
