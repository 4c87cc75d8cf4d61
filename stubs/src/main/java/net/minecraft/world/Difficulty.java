// Stand-in for Minecraft 1.21.1's Difficulty (not the game's code): only what Bookling Gear calls.
package net.minecraft.world;

/** The game difficulty. */
public enum Difficulty {
    NORMAL
}
