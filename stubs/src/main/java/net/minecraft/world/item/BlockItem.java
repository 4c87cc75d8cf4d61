// Stand-in for Minecraft 1.21.1's BlockItem (not the game's code): only what Bookling Gear calls.
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

/** The item form of a block; it takes the block's name. */
public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Item.Properties properties) {
        super(properties);
        this.block = block;
        BY_BLOCK.put(block, this);
    }

    @Override
    public String getDescriptionId() {
        return block.getDescriptionId();
    }
}
