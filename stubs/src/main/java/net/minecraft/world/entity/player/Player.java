// Stand-in for the game's Player (Minecraft is not served by any registry).
package net.minecraft.world.entity.player;

public abstract class Player {
}
