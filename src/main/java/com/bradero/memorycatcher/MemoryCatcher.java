/*
 * Acts as the mod entry point: at construction it wires lifecycle, networking, key input and
 * server start/stop listeners onto the mod and game buses, registers both configs, and records a
 * loading baseline. During common setup it then applies the configured theme and metaspace factor
 * and starts the memory monitor with the configured interval and capacity. The configs have to be
 * registered here, before setup reads their values.
 */
package com.bradero.memorycatcher;

import com.mojang.logging.LogUtils;
import com.bradero.memorycatcher.client.GuiMemoryOverlay;
import com.bradero.memorycatcher.client.KeyBindingsHandler;
import com.bradero.memorycatcher.client.ui.UITheme;
import com.bradero.memorycatcher.core.MemoryMonitor;
import com.bradero.memorycatcher.core.MetaspaceEstimator;
import com.bradero.memorycatcher.event.ModLoadingTracker;
import com.bradero.memorycatcher.network.ModNetworking;
import com.bradero.memorycatcher.web.WebDashboard;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;

@Mod(MemoryCatcher.MODID)
public class MemoryCatcher {

    public static final String MODID = "memorycatcher";
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Setup, load-complete and networking listeners go on the mod bus. On the client, client
     * registration events are handled by the static methods of ClientModEvents; a dedicated server
     * has no client classes to register them with.
     */
    public MemoryCatcher(IEventBus modEventBus, ModContainer modContainer, Dist dist) {
        modEventBus.addListener(this::onCommonSetup);
        modEventBus.addListener(ModLoadingTracker::onLoadComplete);
        modEventBus.addListener(ModNetworking::register);

        // Client ticks and server start/stop are posted on the game bus, not the mod bus.
        if (dist == Dist.CLIENT) {
            modEventBus.register(ClientModEvents.class);
            NeoForge.EVENT_BUS.addListener(KeyBindingsHandler::onClientTick);
        }
        NeoForge.EVENT_BUS.addListener(WebDashboard::onServerStarted);
        NeoForge.EVENT_BUS.addListener(WebDashboard::onServerStopping);

        // COMMON makes ServerConfig load on both the client and a dedicated server, so setup reads
        // it without an isLoaded check.
        modContainer.registerConfig(ModConfig.Type.CLIENT, Config.SPEC);
        modContainer.registerConfig(ModConfig.Type.COMMON, ServerConfig.SPEC);

        ModLoadingTracker.recordPreLoadBaseline();
    }

    private void onCommonSetup(FMLCommonSetupEvent event) {
        // enqueueWork defers the block to the main thread after the setup event, so the singletons
        // below are not configured from a parallel loading thread.
        event.enqueueWork(() -> {
            // Config is a CLIENT config, which a dedicated server does not load, so the theme is
            // left untouched there; any value other than LIGHT maps to DARK.
            if (Config.SPEC.isLoaded()) {
                UITheme.setMode(
                    Config.uiTheme.get() == Config.ThemeMode.LIGHT
                        ? UITheme.Mode.LIGHT : UITheme.Mode.DARK
                );
            }

            MetaspaceEstimator.getInstance().setFactor(
                    ServerConfig.metaspaceFactor.get());

            LOGGER.info("MemoryCatcher: starting memory monitor (interval={}ms, capacity={})",
                    ServerConfig.refreshInterval.get(), ServerConfig.historyCapacity.get());
            MemoryMonitor.getInstance().start(
                    ServerConfig.refreshInterval.get(), ServerConfig.historyCapacity.get());
        });
    }

    public static class ClientModEvents {

        @SubscribeEvent
        public static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
            KeyBindingsHandler.register(event);
        }

        @SubscribeEvent
        public static void onRegisterOverlays(RegisterGuiLayersEvent event) {
            event.registerAboveAll(MemoryCatcher.id("memory_hud"), GuiMemoryOverlay::render);
        }
    }

    /**
     * Builds a location in this mod's namespace, e.g. id("memory_hud") gives
     * memorycatcher:memory_hud, the HUD layer name.
     */
    public static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(MODID, path);
    }
}
