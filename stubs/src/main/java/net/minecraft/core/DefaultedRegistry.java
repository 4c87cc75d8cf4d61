// Stand-in for Minecraft 1.21.1's DefaultedRegistry (not the game's code): only what Bookling Gear calls.
package net.minecraft.core;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A registry whose {@code get} and {@code getKey} fall back to a default entry instead of null. */
public interface DefaultedRegistry<T> extends Registry<T> {
    @NotNull
    @Override
    ResourceLocation getKey(T value);

    @NotNull
    @Override
    T get(@Nullable ResourceLocation id);
}
