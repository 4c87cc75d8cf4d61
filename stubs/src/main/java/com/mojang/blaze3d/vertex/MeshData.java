// Stand-in for Minecraft 1.21.1's MeshData (not the game's code): only what Bookling Gear calls.
package com.mojang.blaze3d.vertex;

/** A finished mesh, handed to {@link BufferUploader#drawWithShader}. */
public class MeshData {
    MeshData() {
    }
}
