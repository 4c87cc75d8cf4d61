// Stand-in for Minecraft 1.21.1's PlacementModifierType (not the game's code): only what Bookling Gear calls.
package net.minecraft.world.level.levelgen.placement;

import com.mojang.serialization.MapCodec;

/** A kind of placement modifier, given by its codec. */
public interface PlacementModifierType<P extends PlacementModifier> {
    MapCodec<P> codec();
}
