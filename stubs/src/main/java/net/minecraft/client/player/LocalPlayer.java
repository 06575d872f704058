// Stand-in for the game's LocalPlayer (Minecraft is not served by any registry): the client's own
// player while it is in a world.
package net.minecraft.client.player;

import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
}
