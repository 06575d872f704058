// Stand-in for NeoForge's RegisterGuiLayersEvent (NeoForge is not served by any registry): layers
// registered above all are drawn last, in order of registration.
package net.neoforged.neoforge.client.event;

import java.util.List;

import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;

public class RegisterGuiLayersEvent extends Event {
    private final List<LayeredDraw.Layer> layers;

    public RegisterGuiLayersEvent(List<LayeredDraw.Layer> layers) {
        this.layers = layers;
    }

    public void registerAboveAll(ResourceLocation id, LayeredDraw.Layer layer) {
        layers.add(layer);
    }
}
