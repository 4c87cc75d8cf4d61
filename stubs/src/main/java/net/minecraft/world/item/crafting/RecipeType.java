// Stand-in for Minecraft 1.21.1's RecipeType (not the game's code): the type only, as Bookling Gear names it.
package net.minecraft.world.item.crafting;

/** A kind of recipe (type only). */
public interface RecipeType<T> {
}
