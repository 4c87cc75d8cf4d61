// Stand-in for Minecraft 1.21.1's BlockHitResult (not the game's code): only what Bookling Gear calls.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;

/** The crosshair points at a block. */
public class BlockHitResult extends HitResult {
    private final BlockPos blockPos;

    public BlockHitResult(BlockPos blockPos) {
        this.blockPos = blockPos;
    }

    public BlockPos getBlockPos() {
        return blockPos;
    }

    @Override
    public Type getType() {
        return Type.BLOCK;
    }
}
