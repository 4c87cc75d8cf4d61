// Stand-in for Minecraft 1.21.1's RenderTarget (not the game's code): only what Bookling Gear calls.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.platform.GlStateManager;

import java.nio.ByteBuffer;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/**
 * An offscreen framebuffer: a real GL framebuffer object with one RGBA colour texture, so the
 * project's raw GL calls on {@link #frameBufferId} and {@link #getColorTextureId()} work.
 */
public abstract class RenderTarget {
    public int width;
    public int height;
    public int viewWidth;
    public int viewHeight;
    public final boolean useDepth;
    public int frameBufferId = -1;
    protected int colorTextureId = -1;
    private final float[] clearChannels = {1.0F, 1.0F, 1.0F, 0.0F};

    public RenderTarget(boolean useDepth) {
        this.useDepth = useDepth;
    }

    /** Recreates the buffers at the new size. */
    public void resize(int width, int height, boolean clearError) {
        if (frameBufferId >= 0) {
            destroyBuffers();
        }
        createBuffers(width, height, clearError);
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
    }

    /** Deletes the framebuffer and its texture. */
    public void destroyBuffers() {
        if (colorTextureId > -1) {
            GL11.glDeleteTextures(colorTextureId);
            colorTextureId = -1;
        }
        if (frameBufferId > -1) {
            GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
            GL30.glDeleteFramebuffers(frameBufferId);
            frameBufferId = -1;
        }
    }

    /** Creates the framebuffer and its colour texture at the given size, then clears it. */
    public void createBuffers(int width, int height, boolean clearError) {
        this.viewWidth = width;
        this.viewHeight = height;
        this.width = width;
        this.height = height;
        frameBufferId = GL30.glGenFramebuffers();
        colorTextureId = GL11.glGenTextures();
        GlStateManager._bindTexture(colorTextureId);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, width, height, 0,
                GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, (ByteBuffer) null);
        setFilterMode(GL11.GL_NEAREST);
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, frameBufferId);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, colorTextureId, 0);
        clear(clearError);
    }

    /** Sets the colour texture's min and mag filter. */
    public void setFilterMode(int filterMode) {
        GlStateManager._bindTexture(colorTextureId);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, filterMode);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, filterMode);
        GlStateManager._bindTexture(0);
    }

    public void setClearColor(float red, float green, float blue, float alpha) {
        clearChannels[0] = red;
        clearChannels[1] = green;
        clearChannels[2] = blue;
        clearChannels[3] = alpha;
    }

    /** Clears this target to its clear colour (and depth), leaving no framebuffer bound. */
    public void clear(boolean clearError) {
        bindWrite(true);
        GlStateManager._clearColor(clearChannels[0], clearChannels[1], clearChannels[2], clearChannels[3]);
        int mask = GL11.GL_COLOR_BUFFER_BIT;
        if (useDepth) {
            GlStateManager._clearDepth(1.0);
            mask |= GL11.GL_DEPTH_BUFFER_BIT;
        }
        GlStateManager._clear(mask, clearError);
        unbindWrite();
    }

    /** Binds this framebuffer for drawing, optionally with a viewport covering it. */
    public void bindWrite(boolean setViewport) {
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, frameBufferId);
        if (setViewport) {
            GL11.glViewport(0, 0, viewWidth, viewHeight);
        }
    }

    public void unbindWrite() {
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
    }

    public int getColorTextureId() {
        return colorTextureId;
    }
}
