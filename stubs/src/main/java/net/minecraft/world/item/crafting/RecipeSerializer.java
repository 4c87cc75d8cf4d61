// Stand-in for Minecraft 1.21.1's RecipeSerializer (not the game's code): the type only, as Bookling Gear names it.
package net.minecraft.world.item.crafting;

/** Reads and writes one kind of recipe (type only). */
public interface RecipeSerializer<T> {
}
