// Stand-in for Minecraft 1.21.1's Packet (not the game's code): the type only, as Bookling Gear names it.
package net.minecraft.network.protocol;

/** A network packet (type only). */
public interface Packet<T> {
}
