// Stand-in for Minecraft 1.21.1's Mth (not the game's code): only what Bookling Gear calls.
package net.minecraft.util;

/** Small maths helpers. */
public final class Mth {
    private Mth() {
    }

    /** The largest int not above the value. */
    public static int floor(float value) {
        return (int) Math.floor(value);
    }

    /** The largest int not above the value. */
    public static int floor(double value) {
        return (int) Math.floor(value);
    }

    /** The smallest int not below the value. */
    public static int ceil(float value) {
        return (int) Math.ceil(value);
    }

    /** The smallest int not below the value. */
    public static int ceil(double value) {
        return (int) Math.ceil(value);
    }

    /** The value kept within [min, max]. */
    public static int clamp(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }

    /** The value kept within [min, max]. */
    public static float clamp(float value, float min, float max) {
        return value < min ? min : Math.min(value, max);
    }

    /** The value kept within [min, max]. */
    public static double clamp(double value, double min, double max) {
        return value < min ? min : Math.min(value, max);
    }

    /** Linear blend: start at delta 0, end at delta 1. */
    public static float lerp(float delta, float start, float end) {
        return start + delta * (end - start);
    }

    /** Linear blend: start at delta 0, end at delta 1. */
    public static double lerp(double delta, double start, double end) {
        return start + delta * (end - start);
    }
}
