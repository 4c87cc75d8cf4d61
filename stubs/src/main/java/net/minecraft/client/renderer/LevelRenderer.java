// Stand-in for Minecraft 1.21.1's LevelRenderer (not the game's code): only what Bookling Gear calls.
package net.minecraft.client.renderer;

/** The world renderer ({@code Minecraft.levelRenderer}, handed to a client level); it draws nothing. */
public class LevelRenderer {
}
