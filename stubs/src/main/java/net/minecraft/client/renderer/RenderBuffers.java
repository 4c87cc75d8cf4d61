// Stand-in for Minecraft 1.21.1's RenderBuffers (not the game's code): only what Bookling Gear calls.
package net.minecraft.client.renderer;

/** The game's shared buffer sources ({@code Minecraft.renderBuffers()}). */
public class RenderBuffers {
    private final MultiBufferSource.BufferSource bufferSource = new MultiBufferSource.BufferSource();

    public MultiBufferSource.BufferSource bufferSource() {
        return bufferSource;
    }
}
