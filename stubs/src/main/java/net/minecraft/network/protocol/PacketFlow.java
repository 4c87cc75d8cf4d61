// Stand-in for Minecraft 1.21.1's PacketFlow (not the game's code): only what Bookling Gear calls.
package net.minecraft.network.protocol;

/** The direction packets travel. */
public enum PacketFlow {
    SERVERBOUND,
    CLIENTBOUND
}
