// Stand-in for Minecraft 1.21.1's RegistryAccess (not the game's code): only what Bookling Gear calls.
package net.minecraft.core;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import net.minecraft.resources.ResourceKey;

/** A set of registries, found by their keys. */
public interface RegistryAccess extends HolderLookup.Provider {
    <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key);

    default <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>registry(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }

    /** Every registry with its key. */
    Stream<RegistryEntry<?>> registries();

    @Override
    default <T> Optional<HolderLookup.RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
        return this.<T>registry(key).map(Registry::asLookup);
    }

    /** A frozen copy of this access (the same registries). */
    default Frozen freeze() {
        class FrozenAccess extends ImmutableRegistryAccess implements Frozen {
            FrozenAccess(Map<? extends ResourceKey<? extends Registry<?>>, ? extends Registry<?>> registries) {
                super(registries);
            }
        }
        Map<ResourceKey<? extends Registry<?>>, Registry<?>> registries = new LinkedHashMap<>();
        registries().forEach(entry -> registries.put(entry.key(), entry.value()));
        return new FrozenAccess(registries);
    }

    /** The registries held by a registry of registries (such as BuiltInRegistries.REGISTRY). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static Frozen fromRegistryOfRegistries(Registry<? extends Registry<?>> registryOfRegistries) {
        return new Frozen() {
            @Override
            public <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) {
                return Optional.ofNullable((Registry<E>) registryOfRegistries.get(key.location()));
            }

            @Override
            public Stream<RegistryEntry<?>> registries() {
                return StreamSupport.stream(registryOfRegistries.spliterator(), false)
                        .map(registry -> new RegistryEntry(registry.key(), registry));
            }
        };
    }

    /** A registry access whose registries no longer change. */
    interface Frozen extends RegistryAccess {
        @Override
        default Frozen freeze() {
            return this;
        }
    }

    /** A registry access over a fixed map of registries. */
    class ImmutableRegistryAccess implements RegistryAccess {
        private final Map<? extends ResourceKey<? extends Registry<?>>, ? extends Registry<?>> registries;

        public ImmutableRegistryAccess(Map<? extends ResourceKey<? extends Registry<?>>, ? extends Registry<?>> registries) {
            this.registries = Collections.unmodifiableMap(new LinkedHashMap<>(registries));
        }

        @Override
        @SuppressWarnings("unchecked")
        public <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) {
            return Optional.ofNullable((Registry<E>) registries.get(key));
        }

        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public Stream<RegistryEntry<?>> registries() {
            return registries.entrySet().stream().map(entry -> new RegistryEntry(entry.getKey(), entry.getValue()));
        }
    }

    /** One registry and its key. */
    record RegistryEntry<T>(ResourceKey<? extends Registry<T>> key, Registry<T> value) {
    }
}
