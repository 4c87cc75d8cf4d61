// Stand-in for Minecraft 1.21.1's HolderSet (not the game's code): only what Bookling Gear calls.
package net.minecraft.core;

import java.util.List;
import java.util.stream.Stream;

import net.minecraft.tags.TagKey;

/** A set of registry values. */
public interface HolderSet<T> {
    Stream<Holder<T>> stream();

    /** The values of one tag. */
    final class Named<T> implements HolderSet<T> {
        private final TagKey<T> key;
        private final List<Holder<T>> contents;

        Named(TagKey<T> key, List<Holder<T>> contents) {
            this.key = key;
            this.contents = contents;
        }

        public TagKey<T> key() {
            return key;
        }

        @Override
        public Stream<Holder<T>> stream() {
            return contents.stream();
        }
    }
}
