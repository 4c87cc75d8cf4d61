// Stand-in for Minecraft 1.21.1's Options (not the game's code): only what Bookling Gear and the stand-in call.
package net.minecraft.client;

/** The game's settings; none is read here, they keep the game's defaults. */
public class Options {
}
