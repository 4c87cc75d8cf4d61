// Stand-in for Minecraft 1.21.1's CubeMap (not the game's code): only what Bookling Gear calls.
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

/** The six panorama images under a base path; the stand-in loads and draws nothing. */
public class CubeMap {
    public CubeMap(ResourceLocation baseImageLocation) {
    }
}
