// Stand-in for Minecraft 1.21.1's Overlay (not the game's code): only what Bookling Gear and the stand-in call.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Renderable;

/** Something drawn over the whole game that takes the input while it is shown (the loading overlay). */
public abstract class Overlay implements Renderable {
}
