// Stand-in for Minecraft 1.21.1's Axis (not the game's code): only what Bookling Gear calls.
package com.mojang.math;

import org.joml.Quaternionf;

/** Rotations about a fixed axis. */
@FunctionalInterface
public interface Axis {
    /** The positive Z axis. */
    Axis ZP = radians -> new Quaternionf().rotationZ(radians);

    Quaternionf rotation(float radians);

    default Quaternionf rotationDegrees(float degrees) {
        return rotation(degrees * ((float) Math.PI / 180.0F));
    }
}
