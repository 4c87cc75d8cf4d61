// Stand-in for Minecraft 1.21.1's VertexSorting (not the game's code): only what Bookling Gear calls.
package com.mojang.blaze3d.vertex;

/** How translucent quads are ordered; kept with the projection matrix. */
public interface VertexSorting {
    VertexSorting ORTHOGRAPHIC_Z = new VertexSorting() {
    };
}
