// Stand-in for Minecraft 1.21.1's VanillaRegistries (not the game's code): only what Bookling Gear calls.
package net.minecraft.data.registries;

import com.mojang.serialization.Lifecycle;

import java.util.List;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistrationInfo;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.dimension.BuiltinDimensionTypes;
import net.minecraft.world.level.dimension.DimensionType;

/** The vanilla data-pack registries; the stand-in has only the overworld dimension type. */
public final class VanillaRegistries {
    public static final List<? extends ResourceKey<? extends Registry<?>>> DATAPACK_REGISTRY_KEYS = List.of(Registries.DIMENSION_TYPE);

    private VanillaRegistries() {
    }

    /** A new lookup of the data-pack registries. */
    public static HolderLookup.Provider createLookup() {
        MappedRegistry<DimensionType> dimensionTypes = new MappedRegistry<>(Registries.DIMENSION_TYPE, Lifecycle.stable(), false);
        dimensionTypes.register(BuiltinDimensionTypes.OVERWORLD, new DimensionType(), RegistrationInfo.BUILT_IN);
        dimensionTypes.freeze();
        return new RegistryAccess.ImmutableRegistryAccess(Map.of(Registries.DIMENSION_TYPE, dimensionTypes));
    }
}
