// Stand-in for NeoForge's Dist (NeoForge is not served by any registry): the side being run.
package net.neoforged.api.distmarker;

public enum Dist { CLIENT, DEDICATED_SERVER }
