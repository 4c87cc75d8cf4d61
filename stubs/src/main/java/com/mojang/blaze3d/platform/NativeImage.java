// Stand-in for Minecraft 1.21.1's NativeImage (not the game's code): only what Bookling Gear calls.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import org.lwjgl.opengl.GL11;

/**
 * An RGBA image held in memory. Pixels are ints in the game's ABGR order (red in the low byte),
 * which is the RGBA byte order in little-endian memory.
 */
public final class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private int[] pixels;

    public NativeImage(int width, int height, boolean useCalloc) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Invalid texture size: " + width + "x" + height);
        }
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    /** Decodes an image (PNG) from the stream. */
    public static NativeImage read(InputStream stream) throws IOException {
        BufferedImage decoded = ImageIO.read(stream);
        if (decoded == null) {
            throw new IOException("Could not load image: unknown format");
        }
        NativeImage image = new NativeImage(decoded.getWidth(), decoded.getHeight(), false);
        for (int y = 0; y < image.height; y++) {
            for (int x = 0; x < image.width; x++) {
                int argb = decoded.getRGB(x, y);
                image.pixels[y * image.width + x] = argb & 0xFF00FF00 | (argb >>> 16 & 0xFF) | (argb & 0xFF) << 16;
            }
        }
        return image;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getPixelRGBA(int x, int y) {
        return pixels[index(x, y)];
    }

    public void setPixelRGBA(int x, int y, int abgr) {
        pixels[index(x, y)] = abgr;
    }

    /** Scales the given rectangle of this image onto the whole of {@code destination} (nearest pixel). */
    public void resizeSubRectTo(int x, int y, int width, int height, NativeImage destination) {
        for (int dy = 0; dy < destination.height; dy++) {
            for (int dx = 0; dx < destination.width; dx++) {
                destination.setPixelRGBA(dx, dy, getPixelRGBA(x + dx * width / destination.width,
                        y + dy * height / destination.height));
            }
        }
    }

    /** Uploads the image into the bound 2D texture at the given level and offset. */
    public void upload(int level, int xOffset, int yOffset, boolean mipmap) {
        GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, level, xOffset, yOffset, width, height,
                GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
    }

    @Override
    public void close() {
        pixels = null;
    }

    private int index(int x, int y) {
        if (pixels == null) {
            throw new IllegalStateException("Image is not allocated.");
        }
        if (x < 0 || x >= width || y < 0 || y >= height) {
            throw new IllegalArgumentException(String.format("(%s, %s) outside of image bounds (%s, %s)", x, y, width, height));
        }
        return y * width + x;
    }
}
