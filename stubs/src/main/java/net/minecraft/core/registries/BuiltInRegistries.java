// Stand-in for the game's BuiltInRegistries (Minecraft is not served by any registry): the
// registries the mod counts, holding a few vanilla entries under "minecraft"; a test or a host can
// register more for a mod.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;

public class BuiltInRegistries {
    public static final Registry<Object> BLOCK = vanilla("stone", "dirt", "grass_block", "oak_log");
    public static final Registry<Object> ITEM = vanilla("stone", "dirt", "grass_block", "oak_log", "stick");
    public static final Registry<Object> ENTITY_TYPE = vanilla("pig", "zombie", "item");
    public static final Registry<Object> BLOCK_ENTITY_TYPE = vanilla("chest", "furnace");
    public static final Registry<Object> MOB_EFFECT = vanilla("speed", "regeneration");
    public static final Registry<Object> MENU = vanilla("generic_9x3", "crafting");
    public static final Registry<Object> SOUND_EVENT = vanilla("block.stone.break", "entity.pig.ambient");
    public static final Registry<Object> PARTICLE_TYPE = vanilla("smoke", "flame");

    private static Registry<Object> vanilla(String... paths) {
        Registry<Object> registry = new Registry<>();
        for (String path : paths) registry.register(ResourceLocation.fromNamespaceAndPath("minecraft", path), path);
        return registry;
    }
}
