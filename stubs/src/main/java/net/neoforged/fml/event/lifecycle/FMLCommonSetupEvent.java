// Stand-in for FML's FMLCommonSetupEvent (NeoForge's loader is not served by any registry).
package net.neoforged.fml.event.lifecycle;

public class FMLCommonSetupEvent extends ParallelDispatchEvent {
}
