// Stand-in for Minecraft 1.21.1's InputType (not the game's code): only what Bookling Gear calls.
package net.minecraft.client;

/** How the player last moved through the GUI. */
public enum InputType {
    NONE,
    MOUSE,
    KEYBOARD_ARROW,
    KEYBOARD_TAB;

    public boolean isKeyboard() {
        return this == KEYBOARD_ARROW || this == KEYBOARD_TAB;
    }
}
