// Stand-in for Minecraft 1.21.1's AbstractSelectionList (not the game's code): only what Bookling Gear calls.
package net.minecraft.client.gui.components;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * A scrolling list of rows of equal height. Row {@code i} starts at
 * {@code getY() + 4 + headerHeight + i * itemHeight - scrollAmount}; rows are {@link #getRowWidth()}
 * wide and centred. The scroll amount stays within 0..{@link #getMaxScroll()}. A click on a row goes
 * to that row and, if it takes it, selects and focuses it; the 6 px scrollbar can be dragged.
 */
public abstract class AbstractSelectionList<E extends AbstractSelectionList.Entry<E>> extends AbstractContainerWidget {
    private static final int SCROLLBAR_WIDTH = 6;
    protected final Minecraft minecraft;
    protected final int itemHeight;
    private final List<E> children = new TrackedList();
    private double scrollAmount;
    protected int headerHeight;
    private boolean scrolling;
    @Nullable
    private E selected;
    @Nullable
    private E hovered;

    public AbstractSelectionList(Minecraft minecraft, int width, int height, int y, int itemHeight) {
        super(0, y, width, height, Component.empty());
        this.minecraft = minecraft;
        this.itemHeight = itemHeight;
    }

    /** Reserves {@code headerHeight} pixels above the first row (none when {@code renderHeader} is false). */
    protected void setRenderHeader(boolean renderHeader, int headerHeight) {
        this.headerHeight = renderHeader ? headerHeight : 0;
    }

    public int getRowWidth() {
        return 220;
    }

    public void setSelected(@Nullable E selected) {
        this.selected = selected;
    }

    @Nullable
    @Override
    @SuppressWarnings("unchecked")
    public E getFocused() {
        return (E) super.getFocused();
    }

    /** The rows, live: adding to this list adds rows. */
    @Override
    public final List<E> children() {
        return children;
    }

    protected void clearEntries() {
        children.clear();
        selected = null;
    }

    protected E getEntry(int index) {
        return children.get(index);
    }

    protected int addEntry(E entry) {
        children.add(entry);
        return children.size() - 1;
    }

    protected boolean isSelectedItem(int index) {
        return Objects.equals(selected, children.get(index));
    }

    /** The row under the pointer (inside the row width), or null. */
    @Nullable
    protected final E getEntryAtPosition(double mouseX, double mouseY) {
        int half = getRowWidth() / 2;
        int centre = getX() + width / 2;
        int offset = Mth.floor(mouseY - getY()) - headerHeight + (int) scrollAmount - 4;
        int index = offset / itemHeight;
        return mouseX >= centre - half && mouseX <= centre + half && index >= 0 && offset >= 0 && index < children.size()
                ? children.get(index) : null;
    }

    /** The height of all rows and the header. */
    protected int getMaxPosition() {
        return children.size() * itemHeight + headerHeight;
    }

    /** Draws the background, the visible rows (clipped to the list) and the separators. */
    @Override
    public void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        hovered = isMouseOver(mouseX, mouseY) ? getEntryAtPosition(mouseX, mouseY) : null;
        renderListBackground(guiGraphics);
        guiGraphics.enableScissor(getX(), getY(), getRight(), getBottom());
        renderListItems(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.disableScissor();
        renderListSeparators(guiGraphics);
    }

    protected void renderListSeparators(GuiGraphics guiGraphics) {
    }

    protected void renderListBackground(GuiGraphics guiGraphics) {
    }

    /** Scrolls so the row is fully shown with a row's margin. */
    protected void ensureVisible(E entry) {
        int top = getRowTop(children.indexOf(entry));
        int above = top - getY() - 4 - itemHeight;
        if (above < 0) setScrollAmount(getScrollAmount() + above);
        int below = getBottom() - top - itemHeight - itemHeight;
        if (below < 0) setScrollAmount(getScrollAmount() - below);
    }

    public double getScrollAmount() {
        return scrollAmount;
    }

    /** Sets the scroll amount, clamped to 0..{@link #getMaxScroll()}. */
    public void setScrollAmount(double scroll) {
        scrollAmount = Mth.clamp(scroll, 0.0, getMaxScroll());
    }

    public int getMaxScroll() {
        return Math.max(0, getMaxPosition() - (height - 4));
    }

    protected int getScrollbarPosition() {
        return getX() + width / 2 + getRowWidth() / 2 + 10;
    }

    /**
     * A click of any button goes to the row under the pointer; a row that takes it is focused and selected.
     * A left click on the scrollbar starts scrolling.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        int bar = getScrollbarPosition();
        scrolling = button == 0 && getMaxScroll() > 0 && mouseX >= bar && mouseX < bar + SCROLLBAR_WIDTH;
        if (!isMouseOver(mouseX, mouseY)) return false;
        E entry = getEntryAtPosition(mouseX, mouseY);
        if (entry != null && entry.mouseClicked(mouseX, mouseY, button)) {
            E focused = getFocused();
            if (focused != entry && focused instanceof ContainerEventHandler container) container.setFocused(null);
            setFocused(entry);
            setDragging(true);
            return true;
        }
        return scrolling;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (getFocused() != null) getFocused().mouseReleased(mouseX, mouseY, button);
        return false;
    }

    /** Drags the focused row's control, else moves the scrollbar knob with the pointer. */
    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (super.mouseDragged(mouseX, mouseY, button, dragX, dragY)) return true;
        if (button != 0 || !scrolling) return false;
        if (mouseY < getY()) {
            setScrollAmount(0.0);
        } else if (mouseY > getBottom()) {
            setScrollAmount(getMaxScroll());
        } else {
            double maxScroll = Math.max(1, getMaxScroll());
            int knob = Mth.clamp((int) ((float) (height * height) / (float) getMaxPosition()), 32, height - 8);
            setScrollAmount(getScrollAmount() + dragY * Math.max(1.0, maxScroll / (height - knob)));
        }
        return true;
    }

    /** One wheel notch scrolls half a row. */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        setScrollAmount(getScrollAmount() - scrollY * itemHeight / 2.0);
        return true;
    }

    /** Focusing a row also selects it. */
    @Override
    public void setFocused(@Nullable GuiEventListener focused) {
        super.setFocused(focused);
        int index = children.indexOf(focused);
        if (index >= 0) setSelected(children.get(index));
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        return mouseY >= getY() && mouseY <= getBottom() && mouseX >= getX() && mouseX <= getRight();
    }

    public int getRowLeft() {
        return getX() + width / 2 - getRowWidth() / 2 + 2;
    }

    public int getRowRight() {
        return getRowLeft() + getRowWidth();
    }

    protected int getRowTop(int index) {
        return getY() + 4 - (int) scrollAmount + index * itemHeight + headerHeight;
    }

    @Nullable
    protected E getHovered() {
        return hovered;
    }

    /** Renders the rows that overlap the list. */
    protected void renderListItems(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        int left = getRowLeft();
        int rowWidth = getRowWidth();
        int rowHeight = itemHeight - 4;
        for (int index = 0; index < children.size(); index++) {
            int top = getRowTop(index);
            if (top + itemHeight >= getY() && top <= getBottom()) {
                renderItem(guiGraphics, mouseX, mouseY, partialTick, index, left, top, rowWidth, rowHeight);
            }
        }
    }

    protected void renderItem(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick, int index, int left, int top,
                              int width, int height) {
        E entry = getEntry(index);
        entry.render(guiGraphics, index, top, left, width, height, mouseX, mouseY, Objects.equals(hovered, entry), partialTick);
    }

    /** A row of a list; it knows its list once added. */
    protected abstract static class Entry<E extends Entry<E>> implements GuiEventListener {
        AbstractSelectionList<E> list;

        @Override
        public void setFocused(boolean focused) {
        }

        @Override
        public boolean isFocused() {
            return list.getFocused() == this;
        }

        public abstract void render(GuiGraphics guiGraphics, int index, int top, int left, int width, int height,
                                    int mouseX, int mouseY, boolean hovering, float partialTick);

        @Override
        public boolean isMouseOver(double mouseX, double mouseY) {
            return Objects.equals(list.getEntryAtPosition(mouseX, mouseY), this);
        }
    }

    /** The row list; rows added to it are bound to this list. */
    private final class TrackedList extends AbstractList<E> {
        private final List<E> delegate = new ArrayList<>();

        @Override
        public E get(int index) {
            return delegate.get(index);
        }

        @Override
        public int size() {
            return delegate.size();
        }

        @Override
        public E set(int index, E entry) {
            entry.list = AbstractSelectionList.this;
            return delegate.set(index, entry);
        }

        @Override
        public void add(int index, E entry) {
            entry.list = AbstractSelectionList.this;
            delegate.add(index, entry);
        }

        @Override
        public E remove(int index) {
            return delegate.remove(index);
        }
    }
}
