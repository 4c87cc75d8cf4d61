// Stand-in for Minecraft 1.21.1's Inventory (not the game's code): the type only, as the stand-in screens name it.
package net.minecraft.world.entity.player;

/** A player's inventory (type only). */
public class Inventory {
}
