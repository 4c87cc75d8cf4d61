// Stand-in for Minecraft 1.21.1's PlacementModifier (not the game's code): the type only, as Bookling Gear names it.
package net.minecraft.world.level.levelgen.placement;

/** A rule that places world-generation features (type only). */
public abstract class PlacementModifier {
}
