// Stand-in for Minecraft 1.21.1's Registry (not the game's code): only what Bookling Gear calls.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/** Values registered under ids; iterates in registration order. */
public interface Registry<T> extends Iterable<T> {
    /** The key of this registry. */
    ResourceKey<? extends Registry<T>> key();

    /** The id of {@code value}, or null when it is not registered. */
    @Nullable
    ResourceLocation getKey(T value);

    /** The value registered under {@code id}, or null. */
    @Nullable
    T get(@Nullable ResourceLocation id);

    default Optional<T> getOptional(@Nullable ResourceLocation id) {
        return Optional.ofNullable(get(id));
    }

    boolean containsKey(ResourceLocation id);

    /** The holder of {@code value}: its reference when registered, else a direct holder. */
    Holder<T> wrapAsHolder(T value);

    Holder.Reference<T> getHolderOrThrow(ResourceKey<T> key);

    /** This registry as a lookup of values and tags. */
    HolderLookup.RegistryLookup<T> asLookup();
}
