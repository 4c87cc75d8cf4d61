// Stand-in for Minecraft 1.21.1's FeatureFlagSet (not the game's code): the type only, as Bookling Gear names it.
package net.minecraft.world.flag;

/** A set of enabled feature flags (type only). */
public final class FeatureFlagSet {
    FeatureFlagSet() {
    }
}
