// Stand-in for DataFixerUpper's Lifecycle (not Mojang's code): only what Bookling Gear calls.
package com.mojang.serialization;

/** How stable registry data is; the stand-in only has the stable lifecycle. */
public final class Lifecycle {
    private static final Lifecycle STABLE = new Lifecycle();

    private Lifecycle() {
    }

    public static Lifecycle stable() {
        return STABLE;
    }
}
