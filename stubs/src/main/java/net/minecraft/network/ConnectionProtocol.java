// Stand-in for Minecraft 1.21.1's ConnectionProtocol (not the game's code): only what Bookling Gear calls.
package net.minecraft.network;

/** The phase of a connection. */
public enum ConnectionProtocol {
    PLAY,
    CONFIGURATION
}
