// Stand-in for Minecraft 1.21.1's PacketSendListener (not the game's code): the type only, as Bookling Gear names it.
package net.minecraft.network;

/** Told when a packet was sent (type only). */
public interface PacketSendListener {
}
