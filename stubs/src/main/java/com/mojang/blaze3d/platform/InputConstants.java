// Stand-in for Minecraft 1.21.1's InputConstants (not the game's code): only what Bookling Gear and the stand-in call.
package com.mojang.blaze3d.platform;

import java.util.HashSet;
import java.util.Set;

/** GLFW key and button codes, and which keys are held. */
public class InputConstants {
    public static final int KEY_S = 83;
    public static final int KEY_BACKSPACE = 259;
    public static final int KEY_DELETE = 261;
    public static final int KEY_DOWN = 264;
    public static final int KEY_UP = 265;
    public static final int MOUSE_BUTTON_LEFT = 0;

    /** Keys held down by the console's input (the hidden window reports none of its own). */
    private static final Set<Integer> HELD = new HashSet<>();

    /** Whether a key is held down. */
    public static boolean isKeyDown(long window, int key) {
        synchronized (HELD) {
            return HELD.contains(key);
        }
    }

    /** Stand-in only: marks a key as held or released (called by KeyboardHandler). */
    public static void setKeyDown(int key, boolean down) {
        synchronized (HELD) {
            if (down) HELD.add(key);
            else HELD.remove(key);
        }
    }
}
