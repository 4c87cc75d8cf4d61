// Stand-in for Minecraft 1.21.1's InteractionHand (not the game's code): only what the launcher calls.
package net.minecraft.world;

/** A hand of a living entity. */
public enum InteractionHand {
    MAIN_HAND,
    OFF_HAND
}
