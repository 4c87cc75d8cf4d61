// Stand-in for Minecraft 1.21.1's ShaderInstance (not the game's code): only what Bookling Gear calls.
package net.minecraft.client.renderer;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.shaders.AbstractUniform;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

/**
 * A core shader loaded from {@code assets/<namespace>/shaders/core/<path>.json}. It keeps the
 * uniforms declared there (with their default values) and the samplers set on it; nothing is
 * compiled or drawn.
 */
public class ShaderInstance {
    private static final AbstractUniform DUMMY_UNIFORM = new AbstractUniform();
    private final Map<String, Uniform> uniformMap = new HashMap<>();
    private final Map<String, Object> samplerMap = new HashMap<>();

    /** Reads the shader's json; throws when it is missing or malformed. */
    public ShaderInstance(ResourceProvider resourceProvider, ResourceLocation shaderLocation, VertexFormat vertexFormat)
            throws IOException {
        ResourceLocation location = ResourceLocation.fromNamespaceAndPath(shaderLocation.getNamespace(),
                "shaders/core/" + shaderLocation.getPath() + ".json");
        try (Reader reader = new InputStreamReader(resourceProvider.open(location), StandardCharsets.UTF_8)) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            if (json.has("uniforms")) {
                for (JsonElement element : json.getAsJsonArray("uniforms")) {
                    JsonObject declaration = element.getAsJsonObject();
                    String name = declaration.get("name").getAsString();
                    Uniform uniform = new Uniform(name, declaration.get("count").getAsInt());
                    JsonArray defaults = declaration.getAsJsonArray("values");
                    float[] values = new float[defaults.size()];
                    for (int i = 0; i < values.length; i++) {
                        values[i] = defaults.get(i).getAsFloat();
                    }
                    uniform.set(values);
                    uniformMap.put(name, uniform);
                }
            }
        } catch (RuntimeException exception) {
            throw new IOException("Invalid shader " + location, exception);
        }
    }

    /** The uniform declared under this name, or null. */
    @Nullable
    public Uniform getUniform(String name) {
        return uniformMap.get(name);
    }

    /** The uniform declared under this name, or one that ignores its values. */
    public AbstractUniform safeGetUniform(String name) {
        Uniform uniform = uniformMap.get(name);
        return uniform != null ? uniform : DUMMY_UNIFORM;
    }

    /** Keeps the texture (an id or texture object) for the named sampler. */
    public void setSampler(String name, Object texture) {
        samplerMap.put(name, texture);
    }

    public void apply() {
    }

    public void clear() {
    }
}
