// Stand-in for Minecraft 1.21.1's Item (not the game's code): only what Bookling Gear calls.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;

import org.jetbrains.annotations.Nullable;

/** A kind of item; its name comes from its registry id ({@code item.<namespace>.<path>}). */
public class Item implements ItemLike {
    /** The item form of each block that has one. */
    public static final Map<Block, Item> BY_BLOCK = new HashMap<>();
    @Nullable
    private String descriptionId;

    public Item(Item.Properties properties) {
    }

    /** The item form of {@code block}, or air. */
    public static Item byBlock(Block block) {
        return BY_BLOCK.getOrDefault(block, Items.AIR);
    }

    @Override
    public Item asItem() {
        return this;
    }

    /** The translation key of the name. */
    public String getDescriptionId() {
        if (descriptionId == null) {
            ResourceLocation id = BuiltInRegistries.ITEM.getKey(this);
            descriptionId = "item." + id.getNamespace() + "." + id.getPath().replace('/', '.');
        }
        return descriptionId;
    }

    /** The item's name. */
    public Component getDescription() {
        return Component.translatable(getDescriptionId());
    }

    @Override
    public String toString() {
        return BuiltInRegistries.ITEM.getKey(this).getPath();
    }

    /** The settings of an item (none are used by the stand-in). */
    public static class Properties {
    }
}
