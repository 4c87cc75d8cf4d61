// Stand-in for Minecraft 1.21.1's AbstractTexture (not the game's code): only what Bookling Gear calls.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.GlStateManager;

import org.lwjgl.opengl.GL11;

/** A texture with a real GL texture id, created on first use. */
public abstract class AbstractTexture implements AutoCloseable {
    protected int id = -1;

    /** Sets linear ({@code blur}) or nearest filtering, with or without mipmaps. */
    public void setFilter(boolean blur, boolean mipmap) {
        int minFilter = blur ? (mipmap ? GL11.GL_LINEAR_MIPMAP_LINEAR : GL11.GL_LINEAR)
                : (mipmap ? GL11.GL_NEAREST_MIPMAP_LINEAR : GL11.GL_NEAREST);
        GlStateManager._bindTexture(getId());
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, minFilter);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, blur ? GL11.GL_LINEAR : GL11.GL_NEAREST);
    }

    /** The GL texture id, generated on the first call. */
    public int getId() {
        if (id == -1) {
            id = GL11.glGenTextures();
        }
        return id;
    }

    /** Deletes the GL texture. */
    public void releaseId() {
        if (id != -1) {
            GL11.glDeleteTextures(id);
            id = -1;
        }
    }

    @Override
    public void close() {
    }
}
