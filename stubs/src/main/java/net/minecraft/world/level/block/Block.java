// Stand-in for Minecraft 1.21.1's Block (not the game's code): only what Bookling Gear calls.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockState;

/** A kind of block with a single state; its name comes from its registry id ({@code block.<namespace>.<path>}). */
public class Block implements ItemLike {
    private final BlockState defaultState = new BlockState(this);

    public Block() {
    }

    public final BlockState defaultBlockState() {
        return defaultState;
    }

    /** The item form, or air when the block has none. */
    @Override
    public Item asItem() {
        return Item.byBlock(this);
    }

    /** The translation key of the name. */
    public String getDescriptionId() {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(this);
        return "block." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }

    public MutableComponent getName() {
        return Component.translatable(getDescriptionId());
    }

    @Override
    public String toString() {
        return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}";
    }
}
