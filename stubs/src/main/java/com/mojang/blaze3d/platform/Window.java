// Stand-in for Minecraft 1.21.1's Window (not the game's code): only what Bookling Gear and the stand-in call.
package com.mojang.blaze3d.platform;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWErrorCallback;
import org.lwjgl.opengl.GL;
import org.lwjgl.system.MemoryUtil;

/**
 * The game window: a real GLFW window, kept hidden, with the OpenGL context the game asks for
 * (3.2 core, else any context the driver gives). Its GUI scale is fixed at 1.
 */
public final class Window {
    private final long window;
    private final int width;
    private final int height;
    private final int guiScaledWidth;
    private final int guiScaledHeight;

    /** Opens the hidden window and makes its context current on the calling thread. */
    public Window(int width, int height, String title) {
        GLFWErrorCallback.createPrint(System.err).set();
        if (!GLFW.glfwInit()) {
            throw new IllegalStateException("GLFW could not be initialised");
        }
        GLFW.glfwDefaultWindowHints();
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 2);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_FORWARD_COMPAT, GLFW.GLFW_TRUE);
        long handle = GLFW.glfwCreateWindow(width, height, title, MemoryUtil.NULL, MemoryUtil.NULL);
        if (handle == MemoryUtil.NULL) {
            GLFW.glfwDefaultWindowHints();
            GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
            handle = GLFW.glfwCreateWindow(width, height, title, MemoryUtil.NULL, MemoryUtil.NULL);
        }
        if (handle == MemoryUtil.NULL) {
            throw new IllegalStateException("GLFW could not create a window with an OpenGL context");
        }
        this.window = handle;
        GLFW.glfwMakeContextCurrent(handle);
        GL.createCapabilities();
        GLFW.glfwSwapInterval(0);
        int[] w = new int[1];
        int[] h = new int[1];
        GLFW.glfwGetFramebufferSize(handle, w, h);
        this.width = w[0] > 0 ? w[0] : width;
        this.height = h[0] > 0 ? h[0] : height;
        this.guiScaledWidth = this.width;
        this.guiScaledHeight = this.height;
    }

    /** The GLFW window handle. */
    public long getWindow() {
        return window;
    }

    /** Framebuffer width in pixels. */
    public int getWidth() {
        return width;
    }

    /** Framebuffer height in pixels. */
    public int getHeight() {
        return height;
    }

    /** Window width in screen pixels (what the mouse position is measured in). */
    public int getScreenWidth() {
        return width;
    }

    public int getScreenHeight() {
        return height;
    }

    public double getGuiScale() {
        return 1.0;
    }

    public int getGuiScaledWidth() {
        return guiScaledWidth;
    }

    public int getGuiScaledHeight() {
        return guiScaledHeight;
    }

    /** The frame rate the options allow (the game's default, 120). */
    public int getFramerateLimit() {
        return 120;
    }

    /** Shows the finished frame and takes the window's pending events. */
    public void updateDisplay() {
        GLFW.glfwSwapBuffers(window);
        GLFW.glfwPollEvents();
    }

    /** Destroys the window and ends GLFW. */
    public void close() {
        GLFW.glfwDestroyWindow(window);
        GLFW.glfwTerminate();
    }
}
