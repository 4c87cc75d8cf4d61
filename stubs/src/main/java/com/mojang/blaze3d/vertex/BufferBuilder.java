// Stand-in for Minecraft 1.21.1's BufferBuilder (not the game's code): only what Bookling Gear calls.
package com.mojang.blaze3d.vertex;

/** Collects one mesh; the stand-in only counts its vertices. */
public class BufferBuilder implements VertexConsumer {
    private int vertices;

    BufferBuilder() {
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        vertices++;
        return this;
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        return this;
    }

    /** Ends the mesh; throws when no vertex was added. */
    public MeshData buildOrThrow() {
        if (vertices == 0) {
            throw new IllegalStateException("BufferBuilder was empty");
        }
        return new MeshData();
    }
}
