// Stand-in for Minecraft 1.21.1's Items (not the game's code): the small set of vanilla items the stand-in has.
package net.minecraft.world.item;

import net.minecraft.world.level.block.Blocks;

/** Vanilla items (registered by BuiltInRegistries). */
public final class Items {
    public static final Item AIR = new BlockItem(Blocks.AIR, new Item.Properties());
    public static final Item STONE = new BlockItem(Blocks.STONE, new Item.Properties());
    public static final Item CHEST = new BlockItem(Blocks.CHEST, new Item.Properties());
    public static final Item DIAMOND_SWORD = new Item(new Item.Properties());

    private Items() {
    }
}
