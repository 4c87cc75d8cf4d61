// Stand-in for Minecraft 1.21.1's NarratableEntry (not the game's code): only what Bookling Gear calls.
package net.minecraft.client.gui.narration;

/** A screen element the narrator can read. */
public interface NarratableEntry extends NarrationSupplier {
}
