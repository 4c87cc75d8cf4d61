// Stand-in for Minecraft 1.21.1's CommandBuildContext (not the game's code): only what Bookling Gear calls.
package net.minecraft.commands;

import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.flag.FeatureFlagSet;

/** The registries that command arguments read while commands are built. */
public interface CommandBuildContext extends HolderLookup.Provider {
    /** A context over the lookups of {@code provider}. */
    static CommandBuildContext simple(HolderLookup.Provider provider, FeatureFlagSet enabledFeatures) {
        return new CommandBuildContext() {
            @Override
            public <T> Optional<HolderLookup.RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> registryKey) {
                return provider.lookup(registryKey);
            }
        };
    }
}
