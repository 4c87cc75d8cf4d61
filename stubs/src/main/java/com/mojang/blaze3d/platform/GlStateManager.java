// Stand-in for Minecraft 1.21.1's GlStateManager (not the game's code): only what Bookling Gear calls.
package com.mojang.blaze3d.platform;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

/** Thin wrappers over the real GL calls of the window's context. */
public final class GlStateManager {
    private GlStateManager() {
    }

    public static int _getInteger(int parameter) {
        return GL11.glGetInteger(parameter);
    }

    /**
     * Always calls GL; the game's version records the active unit and skips the call when it is
     * unchanged.
     */
    public static void _activeTexture(int texture) {
        GL13.glActiveTexture(texture);
    }

    /**
     * Binds on every call with no thread check, unlike the game's GlStateManager, which asserts
     * the render thread and skips the GL call when its cached binding for the active unit already
     * matches.
     */
    public static void _bindTexture(int texture) {
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, texture);
    }

    public static void _glBindFramebuffer(int target, int framebuffer) {
        GL30.glBindFramebuffer(target, framebuffer);
    }

    public static void _glBlitFrameBuffer(int sourceX0, int sourceY0, int sourceX1, int sourceY1,
                                          int destinationX0, int destinationY0, int destinationX1, int destinationY1,
                                          int mask, int filter) {
        GL30.glBlitFramebuffer(sourceX0, sourceY0, sourceX1, sourceY1,
                destinationX0, destinationY0, destinationX1, destinationY1, mask, filter);
    }

    /** Clears the bound framebuffer; with {@code checkError} the GL error flag is read and dropped. */
    public static void _clear(int mask, boolean checkError) {
        GL11.glClear(mask);
        if (checkError) {
            GL11.glGetError();
        }
    }

    public static void _clearColor(float red, float green, float blue, float alpha) {
        GL11.glClearColor(red, green, blue, alpha);
    }

    public static void _clearDepth(double depth) {
        GL11.glClearDepth(depth);
    }

    public static void _blendFuncSeparate(int sourceRgb, int destRgb, int sourceAlpha, int destAlpha) {
        GL14.glBlendFuncSeparate(sourceRgb, destRgb, sourceAlpha, destAlpha);
    }

    public static void _logicOp(int operation) {
        GL11.glLogicOp(operation);
    }

    public static void _enableColorLogicOp() {
        GL11.glEnable(GL11.GL_COLOR_LOGIC_OP);
    }

    public static void _disableColorLogicOp() {
        GL11.glDisable(GL11.GL_COLOR_LOGIC_OP);
    }

    public static void _glUseProgram(int program) {
        GL20.glUseProgram(program);
    }

    public static void _glBindVertexArray(int array) {
        GL30.glBindVertexArray(array);
    }

    public static void _glBindBuffer(int target, int buffer) {
        GL15.glBindBuffer(target, buffer);
    }

    /** Blend source factors, with their GL values. */
    public enum SourceFactor {
        DST_ALPHA(GL11.GL_DST_ALPHA),
        ONE(GL11.GL_ONE),
        SRC_ALPHA(GL11.GL_SRC_ALPHA),
        ZERO(GL11.GL_ZERO);

        public final int value;

        SourceFactor(int value) {
            this.value = value;
        }
    }

    /** Blend destination factors, with their GL values. */
    public enum DestFactor {
        ONE(GL11.GL_ONE),
        ONE_MINUS_SRC_ALPHA(GL11.GL_ONE_MINUS_SRC_ALPHA);

        public final int value;

        DestFactor(int value) {
            this.value = value;
        }
    }
}
