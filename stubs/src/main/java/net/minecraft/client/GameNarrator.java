// Stand-in for Minecraft 1.21.1's GameNarrator (not the game's code): only what Bookling Gear calls.
package net.minecraft.client;

import net.minecraft.network.chat.Component;

/** The narrator, which is off: it says nothing. */
public class GameNarrator {
    public void sayNow(Component message) {
    }
}
