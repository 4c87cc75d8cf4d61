// Stand-in for Minecraft 1.21.1's PanoramaRenderer (not the game's code): only what Bookling Gear calls.
package net.minecraft.client.renderer;

import net.minecraft.client.gui.GuiGraphics;

/** Draws the title panorama; the stand-in draws nothing. */
public class PanoramaRenderer {
    public PanoramaRenderer(CubeMap cubeMap) {
    }

    public void render(GuiGraphics guiGraphics, int width, int height, float fade, float partialTick) {
    }
}
