// Stand-in for Minecraft 1.21.1's NbtAccounter (not the game's code): only what Bookling Gear calls.
package net.minecraft.nbt;

/** The size limit for reading NBT; the stand-in only has the unlimited one. */
public final class NbtAccounter {
    private NbtAccounter() {
    }

    /** An accounter without a size limit. */
    public static NbtAccounter unlimitedHeap() {
        return new NbtAccounter();
    }
}
