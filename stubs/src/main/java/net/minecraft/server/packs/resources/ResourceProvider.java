// Stand-in for Minecraft 1.21.1's ResourceProvider (not the game's code): only what Bookling Gear calls.
package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/** Finds resources by location. */
@FunctionalInterface
public interface ResourceProvider {
    Optional<Resource> getResource(ResourceLocation location);

    /** The resource, or a {@link FileNotFoundException} naming the location. */
    default Resource getResourceOrThrow(ResourceLocation location) throws FileNotFoundException {
        return getResource(location).orElseThrow(() -> new FileNotFoundException(location.toString()));
    }

    /** Opens the resource, or throws when it does not exist. */
    default InputStream open(ResourceLocation location) throws IOException {
        return getResourceOrThrow(location).open();
    }
}
