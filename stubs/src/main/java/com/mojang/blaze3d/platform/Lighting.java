// Stand-in for Minecraft 1.21.1's Lighting (not the game's code): only what Bookling Gear calls.
package com.mojang.blaze3d.platform;

/** Item lighting setup; the stand-in draws nothing, so it does nothing. */
public final class Lighting {
    private Lighting() {
    }

    public static void setupFor3DItems() {
    }
}
