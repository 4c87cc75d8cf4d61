// Stand-in for Extra Gore's BloodStyle (not its code): the constants and capabilities Bookling Gear reads.
package com.galvevo.extragore.json;

/** How a blood particle looks and which surface effects it can have. */
public enum BloodStyle {
    DROPS(true, true, true),
    SPLASH(true, false, true),
    MIST(false, false, false);

    private final boolean lightLike;
    private final boolean amalgamation;
    private final boolean dripping;

    BloodStyle(boolean lightLike, boolean amalgamation, boolean dripping) {
        this.lightLike = lightLike;
        this.amalgamation = amalgamation;
        this.dripping = dripping;
    }

    /** Whether the particles behave like the liquid ones, so the surface settings apply. */
    public boolean emitsLightLikeParticles() {
        return lightLike;
    }

    /** Whether the particles may pool together. */
    public boolean supportsAmalgamation() {
        return amalgamation;
    }

    /** Whether the particles may drip down walls. */
    public boolean supportsDripping() {
        return dripping;
    }
}
