// Stand-in for Minecraft 1.21.1's ContainerObjectSelectionList (not the game's code): only what Bookling Gear calls.
package net.minecraft.client.gui.components;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.narration.NarrationElementOutput;

import org.jetbrains.annotations.Nullable;

/** A selection list whose rows hold widgets; input goes on to the row's widgets. */
public abstract class ContainerObjectSelectionList<E extends ContainerObjectSelectionList.Entry<E>> extends AbstractSelectionList<E> {
    public ContainerObjectSelectionList(Minecraft minecraft, int width, int height, int y, int itemHeight) {
        super(minecraft, width, height, y, itemHeight);
    }

    /** Unfocusing clears the selection too. */
    @Override
    public void setFocused(@Nullable GuiEventListener focused) {
        if (getFocused() == focused) return;
        super.setFocused(focused);
        if (focused == null) setSelected(null);
    }

    /** Rows of widgets are never drawn as selected. */
    @Override
    protected boolean isSelectedItem(int index) {
        return false;
    }

    @Override
    public void updateWidgetNarration(NarrationElementOutput narrationElementOutput) {
    }

    /** A row that routes input to its widgets ({@link #children()}) and keeps one of them focused. */
    public abstract static class Entry<E extends Entry<E>> extends AbstractSelectionList.Entry<E> implements ContainerEventHandler {
        @Nullable
        private GuiEventListener focused;
        private boolean dragging;

        @Override
        public boolean isDragging() {
            return dragging;
        }

        @Override
        public void setDragging(boolean dragging) {
            this.dragging = dragging;
        }

        @Override
        public void setFocused(@Nullable GuiEventListener listener) {
            if (focused != null) focused.setFocused(false);
            if (listener != null) listener.setFocused(true);
            focused = listener;
        }

        @Nullable
        @Override
        public GuiEventListener getFocused() {
            return focused;
        }

        public abstract List<? extends NarratableEntry> narratables();
    }
}
