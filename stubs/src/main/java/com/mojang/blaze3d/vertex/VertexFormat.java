// Stand-in for Minecraft 1.21.1's VertexFormat (not the game's code): only what Bookling Gear calls.
package com.mojang.blaze3d.vertex;

/** A vertex layout; the stand-in's formats are the constants of {@link DefaultVertexFormat}. */
public class VertexFormat {
    VertexFormat() {
    }

    /** How vertices form primitives. */
    public enum Mode {
        QUADS
    }
}
