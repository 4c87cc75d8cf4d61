package com.galvevo.booklinggear.util.screen;

import net.minecraft.client.Minecraft;

import org.lwjgl.glfw.GLFWNativeWin32;

/** Provides native window integration for the GLFW Minecraft window. */
public final class MinecraftWindow {
    private MinecraftWindow() {}

    /** Returns this client's native Win32 handle, or zero when not running on Windows. */
    public static long nativeHandle() {
        if (!WindowsFileDialog.isSupported()) {
            return 0L;
        }
        return GLFWNativeWin32.glfwGetWin32Window(Minecraft.getInstance().getWindow().getWindow());
    }
}
