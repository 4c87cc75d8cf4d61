// Stand-in for Minecraft 1.21.1's StatsCounter (not the game's code): the type only, as Bookling Gear names it.
package net.minecraft.stats;

/** A player's statistics (type only). */
public class StatsCounter {
}
