// Stand-in for Minecraft 1.21.1's Toast (not the game's code): only what Bookling Gear calls.
package net.minecraft.client.gui.components.toasts;

/** A popup notification in the top-right corner. */
public interface Toast {
    Object NO_TOKEN = new Object();

    /** Identifies toasts of one kind, so a newer one can update an older one. */
    default Object getToken() {
        return NO_TOKEN;
    }
}
