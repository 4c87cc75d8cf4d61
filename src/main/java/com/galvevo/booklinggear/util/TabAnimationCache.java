/*
 * Keeps one static map from tab title to last drawn icon scale, shared by every TabWidget so
 * scales outlive single widgets.
 */
package com.galvevo.booklinggear.util;

import java.util.HashMap;
import java.util.Map;

public final class TabAnimationCache {
    private static final Map<String, Float> VALUES = new HashMap<>();

    private TabAnimationCache() {
    }

    public static Map<String, Float> values() {
        return VALUES;
    }
}
