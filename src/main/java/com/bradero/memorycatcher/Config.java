/*
 * Defines the client-side settings for the HUD and UI under the display section and builds them
 * into SPEC, which the mod registers as its CLIENT config. The overlay reads showHud, hudPosition
 * and hudScale on each frame, and common setup reads uiTheme once.
 */
package com.bradero.memorycatcher;

import net.neoforged.neoforge.common.ModConfigSpec;

public class Config {

    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    public enum DisplayUnit { AUTO, MB, GB }
    public enum HudPosition { TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT }
    public enum ThemeMode { DARK, LIGHT }

    public static final ModConfigSpec.EnumValue<DisplayUnit> displayUnit;
    public static final ModConfigSpec.BooleanValue showHud;
    public static final ModConfigSpec.EnumValue<HudPosition> hudPosition;
    public static final ModConfigSpec.DoubleValue hudScale;
    public static final ModConfigSpec.EnumValue<ThemeMode> uiTheme;
    public static final ModConfigSpec SPEC;

    static {
        displayUnit = BUILDER.comment("Unit for memory values: AUTO, MB, or GB").defineEnum("display.unit", DisplayUnit.AUTO);
        showHud = BUILDER.comment("Show memory HUD overlay during gameplay").define("display.showHud", false);
        hudPosition = BUILDER.comment("HUD overlay position on screen").defineEnum("display.hudPosition", HudPosition.TOP_LEFT);
        // The spec bounds the scale to 0.5 through 2.0, so the overlay's division by the scale
        // never sees zero.
        hudScale = BUILDER.comment("HUD overlay scale factor").defineInRange("display.hudScale", 1.0, 0.5, 2.0);
        uiTheme = BUILDER.comment("UI theme mode: DARK or LIGHT").defineEnum("display.uiTheme", ThemeMode.DARK);
        SPEC = BUILDER.build();
    }
}
