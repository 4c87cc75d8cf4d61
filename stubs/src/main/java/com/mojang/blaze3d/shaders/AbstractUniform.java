// Stand-in for Minecraft 1.21.1's AbstractUniform (not the game's code): only what Bookling Gear calls.
package com.mojang.blaze3d.shaders;

/** A shader uniform that ignores its values; {@code safeGetUniform} returns one for unknown names. */
public class AbstractUniform {
    public void set(float x) {
    }

    public void set(float x, float y) {
    }

    public void set(float x, float y, float z, float w) {
    }
}
