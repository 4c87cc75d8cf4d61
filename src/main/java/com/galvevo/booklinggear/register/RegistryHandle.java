package com.galvevo.booklinggear.register;

import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

/**
 * Stable reference to a Forge registry entry that has not been created yet.
 *
 * <p>The handle resolves to the registered object once it is known; resolving it again
 * with a different object is rejected.
 */
public final class RegistryHandle<T> implements Supplier<T> {
    private final ResourceLocation id;
    /**
     * Volatile so that a value resolved on one thread is seen by get on another. Null always means
     * unresolved, because resolve rejects null.
     */
    private volatile T value;

    RegistryHandle(ResourceLocation id) {
        this.id = Objects.requireNonNull(id, "id");
    }

    void resolve(T registeredValue) {
        Objects.requireNonNull(registeredValue, "registeredValue");
        // Resolving again with the same object is allowed; only a different object throws.
        if (this.value != null && this.value != registeredValue) {
            throw new IllegalStateException("Registry handle already resolved: " + this.id);
        }
        this.value = registeredValue;
    }

    public ResourceLocation getId() {
        return this.id;
    }

    public boolean isPresent() {
        return this.value != null;
    }

    @Override
    public T get() {
        T current = this.value;
        if (current == null) {
            throw new IllegalStateException("Registry value " + this.id + " is not available yet");
        }
        return current;
    }

    @Override
    public String toString() {
        return "RegistryHandle[" + this.id + (this.value == null ? ", unresolved]" : ", resolved]");
    }
}
