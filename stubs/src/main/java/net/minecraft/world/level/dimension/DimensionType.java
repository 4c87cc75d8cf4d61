// Stand-in for Minecraft 1.21.1's DimensionType (not the game's code): the type only, as Bookling Gear names it.
package net.minecraft.world.level.dimension;

/** The settings of a kind of dimension (type only). */
public final class DimensionType {
}
