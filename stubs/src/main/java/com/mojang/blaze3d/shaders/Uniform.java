// Stand-in for Minecraft 1.21.1's Uniform (not the game's code): only what Bookling Gear calls.
package com.mojang.blaze3d.shaders;

/** A named shader uniform that keeps the values set on it (nothing is uploaded). */
public class Uniform extends AbstractUniform {
    private final float[] values;

    /** A uniform of {@code count} floats, all zero. */
    public Uniform(String name, int count) {
        this.values = new float[count];
    }

    public void set(float[] values) {
        System.arraycopy(values, 0, this.values, 0, values.length);
    }

    @Override
    public void set(float x) {
        values[0] = x;
    }

    @Override
    public void set(float x, float y) {
        values[0] = x;
        values[1] = y;
    }

    @Override
    public void set(float x, float y, float z, float w) {
        values[0] = x;
        values[1] = y;
        values[2] = z;
        values[3] = w;
    }
}
