// Stand-in for Minecraft 1.21.1's AbstractContainerEventHandler (not the game's code): only what Bookling Gear calls.
package net.minecraft.client.gui.components.events;

import org.jetbrains.annotations.Nullable;

/** Keeps the focused child and the dragging flag of a container. */
public abstract class AbstractContainerEventHandler implements ContainerEventHandler {
    @Nullable
    private GuiEventListener focused;
    private boolean isDragging;

    @Override
    public final boolean isDragging() {
        return isDragging;
    }

    @Override
    public final void setDragging(boolean dragging) {
        this.isDragging = dragging;
    }

    @Nullable
    @Override
    public GuiEventListener getFocused() {
        return focused;
    }

    /** Moves focus: the old child loses it, the new one gains it. */
    @Override
    public void setFocused(@Nullable GuiEventListener listener) {
        if (this.focused != null) this.focused.setFocused(false);
        if (listener != null) listener.setFocused(true);
        this.focused = listener;
    }
}
