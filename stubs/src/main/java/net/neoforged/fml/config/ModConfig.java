// Stand-in for FML's ModConfig (NeoForge's loader is not served by any registry): the config kinds;
// a type's file is config/<modid>-<type>.toml.
package net.neoforged.fml.config;

public class ModConfig {
    public enum Type { CLIENT, COMMON }
}
