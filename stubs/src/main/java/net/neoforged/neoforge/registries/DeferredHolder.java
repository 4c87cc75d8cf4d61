// Stand-in for NeoForge 21.1's DeferredHolder (not the loader's code): only what Bookling Gear calls.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** A registry entry that exists once its RegisterEvent has run. */
public class DeferredHolder<R, T extends R> implements Supplier<T> {
    private final ResourceKey<R> key;
    private T value;

    protected DeferredHolder(ResourceKey<R> key) {
        this.key = key;
    }

    /** The entry; throws before it is registered. */
    @Override
    public T get() {
        if (value == null) throw new NullPointerException("Trying to access unbound value: " + key);
        return value;
    }

    /** The entry's id. */
    public ResourceLocation getId() {
        return key.location();
    }

    T bind(T value) {
        this.value = value;
        return value;
    }
}
