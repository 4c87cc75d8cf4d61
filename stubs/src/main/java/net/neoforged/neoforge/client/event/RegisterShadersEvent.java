// Stand-in for NeoForge 21.1's RegisterShadersEvent (not the loader's code): only what Bookling Gear calls.
package net.neoforged.neoforge.client.event;

import java.util.function.Consumer;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.server.packs.resources.ResourceProvider;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Posted on each mod bus when the shaders load; mods hand in their own shaders. */
public class RegisterShadersEvent extends Event implements IModBusEvent {
    private final ResourceProvider resourceProvider;

    public RegisterShadersEvent(ResourceProvider resourceProvider) {
        this.resourceProvider = resourceProvider;
    }

    /** Reads the shader files. */
    public ResourceProvider getResourceProvider() {
        return resourceProvider;
    }

    /** Takes a loaded shader and hands it to the callback. */
    public void registerShader(ShaderInstance shaderInstance, Consumer<ShaderInstance> onLoaded) {
        onLoaded.accept(shaderInstance);
    }
}
