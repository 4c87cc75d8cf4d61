// Stand-in for Minecraft 1.21.1's ServerData (not the game's code): the type only, as Bookling Gear names it.
package net.minecraft.client.multiplayer;

/** A server entry of the server list (type only). */
public class ServerData {
}
