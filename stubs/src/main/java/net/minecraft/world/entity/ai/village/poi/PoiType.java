// Stand-in for Minecraft 1.21.1's PoiType (not the game's code): the type only, as Bookling Gear names it.
package net.minecraft.world.entity.ai.village.poi;

/** A kind of point of interest (type only). */
public final class PoiType {
}
