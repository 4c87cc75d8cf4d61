// Stand-in for Minecraft 1.21.1's NarratedElementType (not the game's code): only what Bookling Gear calls.
package net.minecraft.client.gui.narration;

/** The part of a narration an element fills. */
public enum NarratedElementType {
    TITLE,
    HINT
}
