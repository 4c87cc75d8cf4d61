// Stand-in for Minecraft 1.21.1's FriendlyByteBuf (not the game's code): the type only, as Bookling Gear names it.
package net.minecraft.network;

/** A packet buffer (type only). */
public class FriendlyByteBuf {
}
