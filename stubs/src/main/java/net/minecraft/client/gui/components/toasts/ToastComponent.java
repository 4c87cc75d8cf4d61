// Stand-in for Minecraft 1.21.1's ToastComponent (not the game's code): only what Bookling Gear calls.
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.neoforged.launcher.game.Console;

import org.jetbrains.annotations.Nullable;

/** Keeps the toasts added so far (they do not expire here) and prints each one as it is shown. */
public class ToastComponent {
    private final List<Toast> toasts = new ArrayList<>();

    public ToastComponent(Minecraft minecraft) {
    }

    public void addToast(Toast toast) {
        toasts.add(toast);
        print(toast);
    }

    /** The shown toast of this class with this token, or null. */
    @Nullable
    public <T extends Toast> T getToast(Class<? extends T> toastClass, Object token) {
        for (Toast toast : toasts) {
            if (toastClass.isInstance(toast) && toast.getToken().equals(token)) return toastClass.cast(toast);
        }
        return null;
    }

    /** Prints "[Toast] title - message" for a system toast, else the toast's class. */
    static void print(Toast toast) {
        Console.print("[Toast] " + (toast instanceof SystemToast system ? system.text() : toast.getClass().getSimpleName()));
    }
}
