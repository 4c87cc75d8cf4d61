// Stand-in for Minecraft 1.21.1's MappedRegistry (not the game's code): only what Bookling Gear calls.
package net.minecraft.core;

import com.mojang.serialization.Lifecycle;

import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

import org.jetbrains.annotations.Nullable;

/** A registry backed by maps: register entries, freeze, then bind tags; NeoForge can unfreeze it. */
public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Lifecycle lifecycle;
    private final Map<ResourceLocation, Holder.Reference<T>> byLocation = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private Map<TagKey<T>, List<Holder<T>>> tags = Map.of();
    private boolean frozen;

    /**
     * hasIntrusiveHolders is ignored and no numeric ids are kept. In Minecraft the flag makes
     * values such as items and blocks carry their own holders, which must all be registered before
     * freeze().
     */
    public MappedRegistry(ResourceKey<? extends Registry<T>> key, Lifecycle lifecycle, boolean hasIntrusiveHolders) {
        this.key = key;
        this.lifecycle = lifecycle;
    }

    /** Adds {@code value} under {@code key}; fails when frozen or when the key or value is taken. */
    public Holder.Reference<T> register(ResourceKey<T> key, T value, RegistrationInfo info) {
        if (frozen) throw new IllegalStateException("Registry is already frozen (trying to add key " + key + ")");
        if (byLocation.containsKey(key.location())) throw new IllegalStateException("Adding duplicate key '" + key + "' to registry");
        if (byValue.containsKey(value)) throw new IllegalStateException("Adding duplicate value '" + value + "' to registry");
        Holder.Reference<T> reference = new Holder.Reference<>(key, value);
        byLocation.put(key.location(), reference);
        byValue.put(value, reference);
        return reference;
    }

    /** Ends registration. */
    public Registry<T> freeze() {
        // This only sets the flag. Minecraft's freeze() also fails when values are left unbound or
        // intrusive holders were never registered.
        frozen = true;
        return this;
    }

    /** Takes new entries again until the next {@link #freeze()}, as NeoForge does around RegisterEvent. */
    public void unfreeze() {
        frozen = false;
    }

    /** Replaces all tags with {@code tags}; every holder must be a reference of this registry. */
    public void bindTags(Map<TagKey<T>, List<Holder<T>>> tags) {
        Map<Holder.Reference<T>, Set<TagKey<T>>> byHolder = new HashMap<>();
        tags.forEach((tag, holders) -> holders.forEach(holder -> {
            if (!(holder instanceof Holder.Reference<T> reference) || byValue.get(reference.value()) != reference) {
                throw new IllegalStateException("Can't bind " + holder + " of another registry to " + tag);
            }
            byHolder.computeIfAbsent(reference, ignored -> new HashSet<>()).add(tag);
        }));
        byLocation.values().forEach(reference -> reference.tags = Set.copyOf(byHolder.getOrDefault(reference, Set.of())));
        this.tags = Map.copyOf(tags);
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    @Nullable
    @Override
    public ResourceLocation getKey(T value) {
        Holder.Reference<T> reference = byValue.get(value);
        return reference == null ? null : reference.key().location();
    }

    @Nullable
    @Override
    public T get(@Nullable ResourceLocation id) {
        Holder.Reference<T> reference = byLocation.get(id);
        return reference == null ? null : reference.value();
    }

    @Override
    public boolean containsKey(ResourceLocation id) {
        return byLocation.containsKey(id);
    }

    @Override
    public Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> reference = byValue.get(value);
        return reference != null ? reference : Holder.direct(value);
    }

    @Override
    public Holder.Reference<T> getHolderOrThrow(ResourceKey<T> key) {
        Holder.Reference<T> reference = byLocation.get(key.location());
        if (reference == null) throw new IllegalStateException("Missing key in " + this.key + ": " + key);
        return reference;
    }

    @Override
    public Iterator<T> iterator() {
        return byLocation.values().stream().map(Holder.Reference::value).iterator();
    }

    @Override
    public HolderLookup.RegistryLookup<T> asLookup() {
        return new HolderLookup.RegistryLookup<>() {
            @Override
            public ResourceKey<? extends Registry<? extends T>> key() {
                return key;
            }

            @Override
            public Lifecycle registryLifecycle() {
                return lifecycle;
            }

            @Override
            public Optional<Holder.Reference<T>> get(ResourceKey<T> entryKey) {
                return Optional.ofNullable(byLocation.get(entryKey.location()));
            }

            @Override
            public Stream<Holder.Reference<T>> listElements() {
                return byLocation.values().stream();
            }

            @Override
            public Stream<HolderSet.Named<T>> listTags() {
                return tags.entrySet().stream().map(entry -> new HolderSet.Named<>(entry.getKey(), entry.getValue()));
            }
        };
    }

    @Override
    public String toString() {
        return "Registry[" + key + " (" + lifecycle + ")]";
    }
}
