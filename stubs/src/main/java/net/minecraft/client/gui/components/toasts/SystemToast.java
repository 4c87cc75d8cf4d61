// Stand-in for Minecraft 1.21.1's SystemToast (not the game's code): only what Bookling Gear calls.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/** A toast with a title and an optional message; its token is its {@link SystemToastId}. */
public class SystemToast implements Toast {
    private final SystemToastId id;
    private Component title;
    @Nullable
    private Component message;

    public SystemToast(SystemToastId id, Component title, @Nullable Component message) {
        this.id = id;
        this.title = title;
        this.message = message;
    }

    /** A toast whose message may wrap over several lines. */
    public static SystemToast multiline(Minecraft minecraft, SystemToastId id, Component title, Component message) {
        return new SystemToast(id, title, message);
    }

    /** Updates the shown toast with this id, or adds a new one. */
    public static void addOrUpdate(ToastComponent toastManager, SystemToastId id, Component title, @Nullable Component message) {
        SystemToast toast = toastManager.getToast(SystemToast.class, id);
        if (toast == null) {
            toastManager.addToast(new SystemToast(id, title, message));
        } else {
            toast.reset(title, message);
        }
    }

    /** Replaces the text; the toast is shown again. */
    public void reset(Component title, @Nullable Component message) {
        this.title = title;
        this.message = message;
        ToastComponent.print(this);
    }

    @Override
    public SystemToastId getToken() {
        return id;
    }

    String text() {
        return title.getString() + (message == null ? "" : " - " + message.getString());
    }

    /** A kind of system toast. */
    public static class SystemToastId {
        public static final SystemToastId PERIODIC_NOTIFICATION = new SystemToastId();
    }
}
