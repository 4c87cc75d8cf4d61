// Stand-in for Minecraft 1.21.1's Input (not the game's code): the type only, as Bookling Gear names it.
package net.minecraft.client.player;

/** The player's movement input (type only). */
public class Input {
}
