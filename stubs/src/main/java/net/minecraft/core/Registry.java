// Stand-in for the game's Registry (Minecraft is not served by any registry): entries by key.
package net.minecraft.core;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public class Registry<T> {
    private final Map<ResourceLocation, T> entries = Collections.synchronizedMap(new LinkedHashMap<>());

    /** Host call: adds an entry, as the game or a mod does while registering. */
    public T register(ResourceLocation key, T value) {
        entries.put(key, value);
        return value;
    }

    public Set<ResourceLocation> keySet() {
        synchronized (entries) {
            return Set.copyOf(entries.keySet());
        }
    }
}
