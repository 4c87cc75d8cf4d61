// Stand-in for Minecraft 1.21.1's NarrationElementOutput (not the game's code): only what Bookling Gear calls.
package net.minecraft.client.gui.narration;

import net.minecraft.network.chat.Component;

/** Collects what the narrator would say for an element. */
public interface NarrationElementOutput {
    void add(NarratedElementType type, Component contents);
}
