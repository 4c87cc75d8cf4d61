// Stand-in for Minecraft 1.21.1's HitResult (not the game's code): only what Bookling Gear calls.
package net.minecraft.world.phys;

/** What the crosshair points at. */
public abstract class HitResult {
    public abstract Type getType();

    /** The kind of target. */
    public enum Type {
        MISS,
        BLOCK,
        ENTITY
    }
}
