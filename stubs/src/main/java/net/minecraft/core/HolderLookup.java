// Stand-in for Minecraft 1.21.1's HolderLookup (not the game's code): only what Bookling Gear calls.
package net.minecraft.core;

import com.mojang.serialization.Lifecycle;

import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;

/** Read access to the values and tags of a registry. */
public interface HolderLookup<T> {
    /** The registered value with {@code key}, if any. */
    Optional<Holder.Reference<T>> get(ResourceKey<T> key);

    Stream<Holder.Reference<T>> listElements();

    Stream<HolderSet.Named<T>> listTags();

    /** The lookup of one registry. */
    interface RegistryLookup<T> extends HolderLookup<T> {
        ResourceKey<? extends Registry<? extends T>> key();

        Lifecycle registryLifecycle();
    }

    /** Access to the lookups of several registries. */
    interface Provider {
        <T> Optional<RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> registryKey);

        default <T> RegistryLookup<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> registryKey) {
            return this.<T>lookup(registryKey)
                    .orElseThrow(() -> new IllegalStateException("Registry " + registryKey.location() + " not found"));
        }
    }
}
