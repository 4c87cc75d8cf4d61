// Stand-in for Minecraft 1.21.1's ReloadableResourceManager (not the game's code): only what Bookling Gear calls.
package net.minecraft.server.packs.resources;

import java.net.URL;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/** The client's resource manager: {@code <namespace>:<path>} is {@code assets/<namespace>/<path>} on the class path. */
public class ReloadableResourceManager implements ResourceManager {
    @Override
    public Optional<Resource> getResource(ResourceLocation location) {
        URL url = ReloadableResourceManager.class.getClassLoader()
                .getResource("assets/" + location.getNamespace() + "/" + location.getPath());
        return Optional.ofNullable(url).map(Resource::new);
    }
}
