// Stand-in for Minecraft 1.21.1's BlockState (not the game's code): only what Bookling Gear calls.
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.Block;

/** A block in one state (the stand-in's blocks have one state each). */
public final class BlockState {
    private final Block block;

    public BlockState(Block block) {
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }
}
