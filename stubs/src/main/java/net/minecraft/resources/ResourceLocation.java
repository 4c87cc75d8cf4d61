// Stand-in for Minecraft 1.21.1's ResourceLocation (not the game's code): only what Bookling Gear calls.
package net.minecraft.resources;

import net.minecraft.ResourceLocationException;
import org.jetbrains.annotations.Nullable;

/** A namespaced id, {@code namespace:path}: namespace of [a-z0-9_.-], path of [a-z0-9/._-]. */
public final class ResourceLocation {
    private final String namespace;
    private final String path;

    private ResourceLocation(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    /** The id of a namespace and path; throws ResourceLocationException when either is invalid. */
    public static ResourceLocation fromNamespaceAndPath(String namespace, String path) {
        if (!valid(namespace, "_.-") || !valid(path, "/._-")) {
            throw new ResourceLocationException("Non [a-z0-9_.-] character in namespace or non [a-z0-9/._-] character in path of location: " + namespace + ":" + path);
        }
        return new ResourceLocation(namespace, path);
    }

    /** The id of a path in the {@code minecraft} namespace. */
    public static ResourceLocation withDefaultNamespace(String path) {
        return fromNamespaceAndPath("minecraft", path);
    }

    /** Parses {@code namespace:path} or {@code path} (namespace minecraft); throws when invalid. */
    public static ResourceLocation parse(String location) {
        int colon = location.indexOf(':');
        if (colon < 0) return withDefaultNamespace(location);
        String path = location.substring(colon + 1);
        return colon == 0 ? withDefaultNamespace(path) : fromNamespaceAndPath(location.substring(0, colon), path);
    }

    /** Like {@link #parse(String)}, but null when the text is not a valid id. */
    @Nullable
    public static ResourceLocation tryParse(String location) {
        try {
            return parse(location);
        } catch (ResourceLocationException e) {
            return null;
        }
    }

    private static boolean valid(String text, String extra) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (!(c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || extra.indexOf(c) >= 0)) return false;
        }
        return true;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getPath() {
        return path;
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof ResourceLocation location
                && namespace.equals(location.namespace) && path.equals(location.path);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + path.hashCode();
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
