// Stand-in for Minecraft 1.21.1's RegistryFriendlyByteBuf (not the game's code): the type only, as Bookling Gear names it.
package net.minecraft.network;

/** A packet buffer with registry access (type only). */
public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
}
