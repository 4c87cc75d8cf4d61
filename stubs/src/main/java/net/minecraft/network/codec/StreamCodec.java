// Stand-in for Minecraft 1.21.1's StreamCodec (not the game's code): the type only, as Bookling Gear names it.
package net.minecraft.network.codec;

/** Encodes and decodes a value to and from a buffer (type only). */
public interface StreamCodec<B, V> {
}
