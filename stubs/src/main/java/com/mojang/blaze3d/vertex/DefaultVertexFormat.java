// Stand-in for Minecraft 1.21.1's DefaultVertexFormat (not the game's code): only what Bookling Gear calls.
package com.mojang.blaze3d.vertex;

/** The vertex formats the project draws with. */
public class DefaultVertexFormat {
    public static final VertexFormat POSITION = new VertexFormat();
    public static final VertexFormat POSITION_TEX = new VertexFormat();
    public static final VertexFormat POSITION_TEX_COLOR = new VertexFormat();
}
