// Stand-in for Minecraft 1.21.1's NarrationSupplier (not the game's code): only what Bookling Gear calls.
package net.minecraft.client.gui.narration;

/** Something that can describe itself to the narrator. */
public interface NarrationSupplier {
    void updateNarration(NarrationElementOutput narrationElementOutput);
}
