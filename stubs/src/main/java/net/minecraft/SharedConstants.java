// Stand-in for Minecraft 1.21.1's SharedConstants (not the game's code): only what Bookling Gear calls.
package net.minecraft;

/** Game-wide constants. */
public final class SharedConstants {
    private static final WorldVersion CURRENT = () -> "1.21.1";

    private SharedConstants() {
    }

    /** The running game's version. */
    public static WorldVersion getCurrentVersion() {
        return CURRENT;
    }
}
