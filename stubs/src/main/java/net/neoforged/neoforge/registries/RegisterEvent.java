// Stand-in for NeoForge 21.1's RegisterEvent (not the loader's code): what DeferredRegister needs.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistrationInfo;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/**
 * Posted on each mod bus once per registry, while that registry takes new entries; mods add their
 * entries to it.
 */
public class RegisterEvent extends Event implements IModBusEvent {
    private final Registry<?> registry;

    public RegisterEvent(Registry<?> registry) {
        this.registry = registry;
    }

    /** The key of the registry being filled. */
    public ResourceKey<? extends Registry<?>> getRegistryKey() {
        return registry.key();
    }

    /**
     * Creates the entry and adds it to the registry under {@code name} when the registry is the one
     * being filled; the registry refuses a duplicate id.
     */
    @SuppressWarnings("unchecked")
    public <T> void register(ResourceKey<? extends Registry<T>> registryKey, ResourceLocation name, Supplier<T> valueSupplier) {
        if (!registry.key().equals(registryKey)) return;
        ((MappedRegistry<T>) registry).register(ResourceKey.create(registryKey, name), valueSupplier.get(), RegistrationInfo.BUILT_IN);
    }
}
