// Stand-in for Minecraft 1.21.1's ClientRecipeBook (not the game's code): the type only, as Bookling Gear names it.
package net.minecraft.client;

/** The client's recipe book (type only). */
public class ClientRecipeBook {
}
