// Stand-in for the game's Mth (Minecraft is not served by any registry).
package net.minecraft.util;

public class Mth {
    public static double clamp(double value, double min, double max) {
        return value < min ? min : Math.min(value, max);
    }
}
