// Stand-in for Minecraft 1.21.1's BuiltinDimensionTypes (not the game's code): only what Bookling Gear calls.
package net.minecraft.world.level.dimension;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** The keys of the vanilla dimension types. */
public final class BuiltinDimensionTypes {
    public static final ResourceKey<DimensionType> OVERWORLD =
            ResourceKey.create(Registries.DIMENSION_TYPE, ResourceLocation.withDefaultNamespace("overworld"));

    private BuiltinDimensionTypes() {
    }
}
