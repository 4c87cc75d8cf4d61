// Stand-in for Minecraft 1.21.1's RenderCall (not the game's code): only what Bookling Gear calls.
package com.mojang.blaze3d.pipeline;

/** A piece of work queued for the render thread by {@code RenderSystem.recordRenderCall}. */
@FunctionalInterface
public interface RenderCall {
    void execute();
}
