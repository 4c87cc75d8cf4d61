// Stand-in for Minecraft 1.21.1's FeatureFlags (not the game's code): only what Bookling Gear calls.
package net.minecraft.world.flag;

/** The feature flag sets. */
public final class FeatureFlags {
    public static final FeatureFlagSet VANILLA_SET = new FeatureFlagSet();
    public static final FeatureFlagSet DEFAULT_FLAGS = VANILLA_SET;

    private FeatureFlags() {
    }
}
