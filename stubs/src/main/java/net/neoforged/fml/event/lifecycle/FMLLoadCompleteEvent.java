// Stand-in for FML's FMLLoadCompleteEvent (NeoForge's loader is not served by any registry).
package net.neoforged.fml.event.lifecycle;

public class FMLLoadCompleteEvent extends ParallelDispatchEvent {
}
