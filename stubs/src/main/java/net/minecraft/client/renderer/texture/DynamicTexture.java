// Stand-in for Minecraft 1.21.1's DynamicTexture (not the game's code): only what Bookling Gear calls.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;

import java.nio.ByteBuffer;

import javax.annotation.Nullable;

import org.lwjgl.opengl.GL11;

/** A texture made from an in-memory image, which it owns; {@link #upload()} copies the image to GL. */
public class DynamicTexture extends AbstractTexture {
    @Nullable private NativeImage pixels;

    /** Takes the image and uploads it. */
    public DynamicTexture(NativeImage pixels) {
        this.pixels = pixels;
        prepare();
        upload();
    }

    /** A new blank image of the given size; its texture is allocated but not uploaded. */
    public DynamicTexture(int width, int height, boolean useCalloc) {
        this.pixels = new NativeImage(width, height, useCalloc);
        prepare();
    }

    /** Uploads the image to the texture. */
    public void upload() {
        if (pixels != null) {
            GlStateManager._bindTexture(getId());
            pixels.upload(0, 0, 0, false);
        }
    }

    @Nullable
    public NativeImage getPixels() {
        return pixels;
    }

    /** Frees the image and the GL texture. */
    @Override
    public void close() {
        if (pixels != null) {
            pixels.close();
            releaseId();
            pixels = null;
        }
    }

    private void prepare() {
        GlStateManager._bindTexture(getId());
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, pixels.getWidth(), pixels.getHeight(), 0,
                GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, (ByteBuffer) null);
    }
}
