// Stand-in for Minecraft 1.21.1's Blocks (not the game's code): the small set of vanilla blocks the stand-in has.
package net.minecraft.world.level.block;

/** Vanilla blocks (registered by BuiltInRegistries). */
public final class Blocks {
    public static final Block AIR = new Block();
    public static final Block STONE = new Block();
    public static final Block CHEST = new Block();

    private Blocks() {
    }
}
