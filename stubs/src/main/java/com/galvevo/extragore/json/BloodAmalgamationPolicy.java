// Stand-in for Extra Gore's BloodAmalgamationPolicy (not its code): the constants and capabilities Bookling Gear reads.
package com.galvevo.extragore.json;

/** Where blood particles may pool together. */
public enum BloodAmalgamationPolicy {
    NONE(false, false),
    GROUND(true, false),
    LIQUID(false, true),
    ALL(true, true);

    private final boolean ground;
    private final boolean liquid;

    BloodAmalgamationPolicy(boolean ground, boolean liquid) {
        this.ground = ground;
        this.liquid = liquid;
    }

    /** Pooling on the ground. */
    public boolean allowGround() {
        return ground;
    }

    /** Pooling on water. */
    public boolean allowLiquid() {
        return liquid;
    }
}
