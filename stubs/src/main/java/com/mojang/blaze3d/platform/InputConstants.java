// Stand-in for the game's InputConstants (Minecraft is not served by any registry): the input kinds
// a key mapping can be bound to.
package com.mojang.blaze3d.platform;

public class InputConstants {
    public enum Type { KEYSYM }
}
