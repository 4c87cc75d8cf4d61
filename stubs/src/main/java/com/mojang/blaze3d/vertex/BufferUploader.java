// Stand-in for Minecraft 1.21.1's BufferUploader (not the game's code): only what Bookling Gear calls.
package com.mojang.blaze3d.vertex;

/** Draws meshes with the current shader; the stand-in draws nothing. */
public class BufferUploader {
    public static void reset() {
    }

    public static void drawWithShader(MeshData meshData) {
    }
}
