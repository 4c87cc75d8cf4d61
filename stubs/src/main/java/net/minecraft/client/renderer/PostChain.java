// Stand-in for Minecraft 1.21.1's PostChain (not the game's code): only what Bookling Gear calls.
package net.minecraft.client.renderer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.mojang.blaze3d.pipeline.RenderTarget;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

/**
 * A post-processing chain loaded from its json. The json and the program json of each pass
 * ({@code shaders/program/<name>.json}) must exist; resizing and processing draw nothing.
 */
public class PostChain implements AutoCloseable {
    public PostChain(TextureManager textureManager, ResourceProvider resourceProvider, RenderTarget screenTarget,
                     ResourceLocation name) throws IOException, JsonSyntaxException {
        try (Reader reader = new InputStreamReader(resourceProvider.open(name), StandardCharsets.UTF_8)) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            if (json.has("passes")) {
                for (JsonElement pass : json.getAsJsonArray("passes")) {
                    ResourceLocation program = ResourceLocation.parse(pass.getAsJsonObject().get("name").getAsString());
                    resourceProvider.getResourceOrThrow(ResourceLocation.fromNamespaceAndPath(program.getNamespace(),
                            "shaders/program/" + program.getPath() + ".json"));
                }
            }
        }
    }

    public void resize(int width, int height) {
    }

    public void process(float partialTick) {
    }

    @Override
    public void close() {
    }
}
