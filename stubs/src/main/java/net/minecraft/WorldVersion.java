// Stand-in for Minecraft 1.21.1's WorldVersion (not the game's code): only what Bookling Gear calls.
package net.minecraft;

/** The game version. */
public interface WorldVersion {
    /** The version name, e.g. "1.21.1". */
    String getName();
}
