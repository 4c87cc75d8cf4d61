// Stand-in for Minecraft 1.21.1's TextureManager (not the game's code): only what Bookling Gear calls.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

/** Keeps the textures registered under a location. */
public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> byPath = new HashMap<>();
    private final Map<String, Integer> prefixRegister = new HashMap<>();

    public TextureManager(ResourceManager resourceManager) {
    }

    /** Registers the texture as {@code minecraft:dynamic/<name>_<n>} and returns that location. */
    public ResourceLocation register(String name, DynamicTexture texture) {
        int number = prefixRegister.merge(name, 1, Integer::sum);
        ResourceLocation location = ResourceLocation.withDefaultNamespace(
                String.format(Locale.ROOT, "dynamic/%s_%d", name, number));
        byPath.put(location, texture);
        return location;
    }

    /** Drops the texture registered under the location and frees it. */
    public void release(ResourceLocation location) {
        AbstractTexture texture = byPath.remove(location);
        if (texture != null) {
            texture.close();
        }
    }
}
