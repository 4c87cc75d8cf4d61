/*
 * Client-only cubic easing curves; for t from 0 to 1, both map 0 to 0 and 1 to 1.
 */
package com.galvevo.booklinggear.util;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class Ease {
    // Smooth deceleration
    public static float outCubic(float t) {
        float inv = 1f - t;
        // Example: t = 0.5 gives inv 0.5, so 1 - 0.125 = 0.875.
        return 1f - inv * inv * inv;
    }

    // Smooth acceleration
    public static float inCubic(float t) {
        // At t = 0.5 this yields only 0.125.
        return t * t * t;
    }
}
