package com.galvevo.booklinggear.register;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Mod-local deferred register container.
 *
 * <p>Each mod instance creates its own {@link DeferredRegisters} and registers all entries into the
 * provided {@link net.neoforged.bus.api.IEventBus}.</p>
 *
 * <p>Only registries that actually received entries are registered onto the event bus.</p>
 */
public final class DeferredRegisters {

    private final String modId;
    /**
     * One register per registry key, created on first request and reused for every later entry of
     * that registry.
     */
    private final Map<ResourceKey<? extends Registry<?>>, DeferredRegister<?>> registries = new HashMap<>();
    /**
     * Tracked separately from the map, so a register that was created but never marked is never
     * attached to the bus.
     */
    private final Set<ResourceKey<? extends Registry<?>>> hasEntries = new HashSet<>();

    public DeferredRegisters(String modId) {
        this.modId = modId;
    }

    /**
     * Returns the mod id associated with all {@link net.neoforged.neoforge.registries.DeferredRegister} instances created by this container.
     *
     * @return mod id
     */
    public String getModId() {
        return modId;
    }

    /**
     * Get or create a {@link net.neoforged.neoforge.registries.DeferredRegister} for a registry key.
     *
     * @param key registry identity resource key
     * @param <T> registry type
     * @return deferred registry for the registry identity key
     */
    @SuppressWarnings("unchecked")
    public <T> DeferredRegister<T> getOrCreateRegistry(ResourceKey<? extends Registry<T>> key) {
        DeferredRegister<?> existing = this.registries.get(key);
        if (existing != null) {
            // The cast holds because only getOrCreateRegistry stores into the map, and it stores a
            // register created for this same key.
            return (DeferredRegister<T>) existing;
        }

        DeferredRegister<T> created = DeferredRegister.create(key, this.modId);
        this.registries.put(key, created);
        return created;
    }

    /**
     * Mark a registry identity as containing entries so it can be attached to the event bus.
     */
    public <T> void markHasEntries(ResourceKey<? extends Registry<T>> key) {
        this.hasEntries.add(key);
    }

    /**
     * Register all mod-local deferred registry holders onto the given mod bus.
     *
     * <p>Calling
     * {@link net.neoforged.neoforge.registries.DeferredRegister#register(net.neoforged.bus.api.IEventBus)} wires the
     * internal event listener to the bus that owns the register event.</p>
     *
     * @param eventBus mod event bus reference
     */
    public void register(IEventBus eventBus) {
        // Registries that were created but have no entries are skipped, so no empty register is
        // attached to the bus.
        this.registries.forEach((key, deferredRegister) -> {
            if (this.hasEntries.contains(key)) {
                deferredRegister.register(eventBus);
            }
        });
    }

}
