// Stand-in for Minecraft 1.21.1's Feature (not the game's code): the type only, as Bookling Gear names it.
package net.minecraft.world.level.levelgen.feature;

/** A world-generation feature (type only). */
public abstract class Feature<FC> {
}
