// Stand-in for Minecraft 1.21.1's TextureTarget (not the game's code): only what Bookling Gear calls.
package com.mojang.blaze3d.pipeline;

/** An offscreen render target created at the given size. */
public class TextureTarget extends RenderTarget {
    public TextureTarget(int width, int height, boolean useDepth, boolean clearError) {
        super(useDepth);
        resize(width, height, clearError);
    }
}
