/*
 * Keeps a static stack of saved OpenGL scissor states so GUI code can clip drawing to nested
 * rectangles given in scaled GUI coordinates. push records the current box and enabled flag,
 * converts the rectangle to window pixels, intersects it with the active box and turns scissoring
 * on; pop restores the latest record. The scale is cached and recomputed only when its inputs
 * change.
 */
package com.galvevo.booklinggear.util.screen;

import java.nio.IntBuffer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.ScaledResolution;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

/**
 * Maintains a stack of GUI-space scissors that nest by exact intersection. Pair each push with a
 * pop so the previous scissor state is restored.
 */
public final class GuiClip {
    /**
     * Each entry holds scissor x, y, width, height and an enabled flag of 1 or 0; the array starts
     * with room for four entries.
     */
    private static final int CLIP_VALUES = 5;
    private static final IntBuffer BOX = BufferUtils.createIntBuffer(16);
    private static int[] clips = new int[CLIP_VALUES * 4];
    private static int clipDepth;
    private static int cachedDisplayWidth = -1;
    private static int cachedDisplayHeight = -1;
    private static int cachedGuiScale = -1;
    private static boolean cachedUnicode;
    private static int cachedScale = 1;

    private GuiClip() {}

    public static void push(int left, int top, int right, int bottom) {
        BOX.clear();
        GL11.glGetInteger(GL11.GL_SCISSOR_BOX, BOX);
        boolean enabled = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
        ensureCapacity(clipDepth + 1);
        int offset = clipDepth++ * CLIP_VALUES;
        clips[offset] = BOX.get(0);
        clips[offset + 1] = BOX.get(1);
        clips[offset + 2] = BOX.get(2);
        clips[offset + 3] = BOX.get(3);
        clips[offset + 4] = enabled ? 1 : 0;

        Minecraft minecraft = Minecraft.func_71410_x();
        int scale = scaleFactor(minecraft);
        int x = left * scale;
        // GL scissor y counts up from the window bottom, so the bottom edge is flipped: with scale
        // 2, field_71440_d 480 and left 10, top 20, right 60, bottom 50, the box is x 20, y 380,
        // 100 by 60.
        int y = minecraft.field_71440_d - (bottom * scale);
        int width = Math.max(0, (right - left) * scale);
        int height = Math.max(0, (bottom - top) * scale);

        // Intersection applies only when scissoring was already on. Against a previous box at 0,
        // 400, 300 by 200 the example becomes x 20, y 400, 100 by 40; disjoint boxes clamp to zero
        // size.
        if (enabled) {
            int maxX = Math.min(x + width, clips[offset] + clips[offset + 2]);
            int maxY = Math.min(y + height, clips[offset + 1] + clips[offset + 3]);
            x = Math.max(x, clips[offset]);
            y = Math.max(y, clips[offset + 1]);
            width = Math.max(0, maxX - x);
            height = Math.max(0, maxY - y);
        }

        GL11.glEnable(GL11.GL_SCISSOR_TEST);
        GL11.glScissor(x, y, width, height);
    }

    public static void pop() {
        // Underflow throws rather than restoring a state that was never saved.
        if (clipDepth <= 0) throw new IllegalStateException("No GUI clip to restore");

        int offset = (--clipDepth) * CLIP_VALUES;
        GL11.glScissor(clips[offset], clips[offset + 1], clips[offset + 2], clips[offset + 3]);
        if (clips[offset + 4] != 0) GL11.glEnable(GL11.GL_SCISSOR_TEST);
        else GL11.glDisable(GL11.GL_SCISSOR_TEST);
    }

    private static int scaleFactor(Minecraft minecraft) {
        int guiScale = minecraft.field_71474_y.field_74335_Z;
        boolean unicode = minecraft.func_152349_b();
        // A new ScaledResolution is built only when field_71443_c, field_71440_d, the gui scale
        // setting or func_152349_b differs from the cached values.
        if (cachedDisplayWidth != minecraft.field_71443_c || cachedDisplayHeight != minecraft.field_71440_d
                || cachedGuiScale != guiScale || cachedUnicode != unicode) {
            cachedDisplayWidth = minecraft.field_71443_c;
            cachedDisplayHeight = minecraft.field_71440_d;
            cachedGuiScale = guiScale;
            cachedUnicode = unicode;
            cachedScale = new ScaledResolution(minecraft).func_78325_e();
        }
        return cachedScale;
    }

    private static void ensureCapacity(int depth) {
        int required = depth * CLIP_VALUES;
        if (required <= clips.length) return;
        // Grows at least twofold: reaching depth 5 needs 25 ints, so 20 becomes 40.
        int[] expanded = new int[Math.max(required, clips.length * 2)];
        System.arraycopy(clips, 0, expanded, 0, clips.length);
        clips = expanded;
    }
}
