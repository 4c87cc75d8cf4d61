// Stand-in for Minecraft 1.21.1's ItemLike (not the game's code): only what Bookling Gear calls.
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

/** Something with an item form (items and blocks). */
public interface ItemLike {
    Item asItem();
}
