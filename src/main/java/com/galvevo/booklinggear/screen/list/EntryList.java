package com.galvevo.booklinggear.screen.list;

import com.galvevo.booklinggear.screen.config.visibility.animation.AnimatedEntry;
import com.galvevo.booklinggear.util.button.MenuButtons;
import com.galvevo.booklinggear.util.scroll.SmoothScrollList;

import java.util.Iterator;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.NotNull;

/**
 * Scrollable, animated list of editable string rows used by {@link ListEditScreen}.
 *
 * <p>The list keeps the common scrollbar behavior from {@link SmoothScrollList}, while row animation and retirement
 * are handled here. Delete requests mark rows as retiring; {@link #tickAnimations()} removes them after
 * their collapse animation finishes.</p>
 */
@OnlyIn(Dist.CLIENT)
public final class EntryList extends SmoothScrollList<EntryList.Entry> {

    /**
     * Counts render passes. Each row stamps this value when drawn, so hit tests can reject rows
     * that were not drawn in the current pass.
     */
    private long renderFrame;

    /**
     * getScrollbarPosition puts the inherited scrollbar at width + 2000, outside the visible area.
     * ListEditScreen attaches a ScrollSlider widget as the visible scrollbar.
     */
    private static final int OFFSCREEN = 2000;

    public EntryList(Minecraft mc, int width, int height, int top, int itemHeight) {
        // Here height is measured from top, so both the height and bottom arguments become top +
        // height. For example, top 32 and height 200 give 232 for both.
        this(mc, width, top + height, top, top + height, itemHeight);
    }

    public EntryList(Minecraft mc, int width, int height, int top, int bottom, int itemHeight) {
        super(mc, width, height, top, bottom, itemHeight);
        // No selection highlight is drawn; rows show only their own widgets.
        setRenderSelection(false);
    }

    /**
     * Adds an entry already in its final visible state without running the slide-in animation.
     *
     * <p>Use this for entries restored from existing config data when opening the screen.</p>
     */
    public void addEntryInstant(Entry entry) {
        entry.setInstantState(true);
        addEntry(entry);
    }

    /**
     * Adds an entry through the regular animated add transition.
     *
     * <p>Use this for rows inserted by the user after the screen has already opened.</p>
     */
    public void addEntryAnimated(Entry entry) {
        entry.setInstantState(false);
        entry.setTargetVisible(true);
        addEntry(entry);
    }

    /**
     * Starts the collapse/remove transition for an entry.
     *
     * <p>The entry stays in the backing list until {@link #tickAnimations()} observes that its collapse animation has
     * finished and then removes it.</p>
     */
    public void removeEntryAnimated(Entry entry) {
        entry.setTargetVisible(false);
        // Unfocus the box right away so typed text stops reaching a row that is collapsing.
        entry.textBox.setFocused(false);

        // Clear list focus when the removed row held it, so later events are not routed to a row that is moving away.
        if (getFocused() == entry) {
            setFocused(null);
            setDragging(false);
        }
    }

    @Override
    public void renderWidget(@NotNull GuiGraphics graphics, int mouseX, int mouseY, float a) {
        // Incremented before super renders the rows, so every row drawn in this pass stamps the
        // new value.
        renderFrame += 1L;
        super.renderWidget(graphics, mouseX, mouseY, a);
    }

    /**
     * Finds the list entry that owns the supplied edit box.
     *
     * @return The matching row, or {@code null} when the edit box is not part of this list.
     */
    public Entry entryForEditBox(EditBox box) {
        for (Entry entry : children()) {
            if (entry.textBox == box) return entry;
        }
        return null;
    }

    public boolean isEntryInContent(Entry entry) {
        // indexOf returns -1 for a row that is not a child, which the private overload treats as
        // not in content.
        return isEntryInContent(entry, children().indexOf(entry));
    }

    /**
     * A row counts as in content only if it is not being removed, was drawn inside the viewport during the current
     * render pass, and its logical row position overlaps the list area.
     */
    private boolean isEntryInContent(Entry entry, int index) {
        // The frame check discards a renderedInContent flag left over from an earlier pass, for
        // example for a row that was not drawn this time.
        if (index < 0 || !entry.isTargetVisible() || entry.renderFrame != renderFrame || !entry.renderedInContent) {
            return false;
        }
        int rowTop = getRowTop(index);
        // Inclusive bounds: a row whose edge only touches the list top or bottom still counts.
        return rowTop <= getBottom() && rowTop + itemHeight >= getTop();
    }

    /**
     * Checks whether an edit box is currently inside the animated content area.
     *
     * <p>This uses the rendered offset/bounds cached during the last render pass, so it is suitable for input methods
     * that receive mouse coordinates in raw screen space.</p>
     */
    public boolean isTextBoxInContent(EditBox box) {
        Entry entry = entryForEditBox(box);
        if (entry == null || !isEntryInContent(entry)) return false;

        // Converts the whole-pixel widget position to screen space by adding the row's sub-pixel
        // offsets and the list's scroll render offset.
        return intersectsViewport(
                box.getX() + entry.renderOffsetX,
                box.getY() + entry.renderOffsetY + getScrollRenderOffset(),
                box.getWidth(),
                box.getHeight());
    }

    public boolean isMouseOverTextBox(double mouseX, double mouseY) {
        if (!isWithinViewport(mouseX, mouseY)) return false;

        // Moves the pointer into row space, matching how rows receive coordinates in mouseClicked.
        double rowMouseY = mouseY - getScrollRenderOffset();
        for (int i = 0; i < children().size(); i++) {
            Entry entry = getEntry(i);
            if (!isEntryInContent(entry, i)) continue;
            if (entry.textBox.isMouseOver(mouseX - entry.renderOffsetX, rowMouseY - entry.renderOffsetY)) return true;
        }
        return false;
    }

    public boolean isMouseOverTextBox(EditBox box, double mouseX, double mouseY) {
        return isWithinViewport(mouseX, mouseY)
                && isTextBoxInContent(box)
                && box.isMouseOver(textBoxMouseX(box, mouseX), textBoxMouseY(box, mouseY));
    }

    public double textBoxMouseX(EditBox box, double mouseX) {
        Entry entry = entryForEditBox(box);
        // Coordinates for boxes that are not in this list are returned unchanged.
        return entry == null ? mouseX : mouseX - entry.renderOffsetX;
    }

    public double textBoxMouseY(EditBox box, double mouseY) {
        Entry entry = entryForEditBox(box);
        return entry == null ? mouseY : mouseY - getScrollRenderOffset() - entry.renderOffsetY;
    }

    private boolean intersectsViewport(double x, double y, double width, double height) {
        // Strict bounds: a box that only touches a viewport edge does not intersect it.
        return x < getRight() && x + width > getLeft() && y < getBottom() && y + height > getTop();
    }

    /**
     * Advances row animations and removes rows that have finished collapsing.
     *
     * <p>After entries are removed, the current scroll value is re-clamped by assigning the same value through
     * {@link #setScrollAmount(double)}.</p>
     */
    public void tickAnimations() {
        boolean removed = false;
        // Rows are removed through the iterator so the list can shrink during the loop.
        Iterator<Entry> it = this.children().iterator();
        while (it.hasNext()) {
            Entry e = it.next();
            e.tickAnimator();
            // A row is dropped only after it has been marked for removal and its collapse has
            // finished.
            if (!e.isTargetVisible() && e.isGone()) {
                e.textBox.setFocused(false);

                // Clear any list/screen focus that still points at the deleted row.
                if (getFocused() == e) {
                    setFocused(null);
                    setDragging(false);
                }
                // ListEditScreen can point its own focus straight at a row's text box, so that
                // reference has to be cleared as well.
                if (Minecraft.getInstance().screen != null && Minecraft.getInstance().screen.getFocused() == e.textBox) {
                    Minecraft.getInstance().screen.setFocused(null);
                    Minecraft.getInstance().screen.setDragging(false);
                }

                it.remove();
                removed = true;
            }
        }
        if (removed) {
            // Re-clamp the scroll position against the reduced content height.
            setScrollAmount(getScrollAmount());
        }
    }

    /**
     * Rows take 80% of the list width. For example, width 400 gives 320.
     */
    @Override
    public int getRowWidth() {
        return (int) (this.width * 0.8);
    }

    public int getScrollbarX() {
        // The scrollbar X is 10 px in from the right edge of the list.
        return this.width - 10;
    }

    @Override
    protected int getScrollbarPosition() {
        return this.width + OFFSCREEN;
    }

    // Only rows inside the content viewport receive clicks; rows are tested from the last one upward.
    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        if (!isWithinViewport(mx, my)) return false;

        double rowMouseY = my - getScrollRenderOffset();
        for (int i = this.children().size() - 1; i >= 0; i--) {
            Entry row = this.getEntry(i);
            if (!isEntryInContent(row, i)) continue;
            if (row.mouseClicked(mx, rowMouseY, button)) {
                // A click on the delete button makes the row invisible inside row.mouseClicked, so
                // that row is not given focus.
                if (row.isTargetVisible()) {
                    this.setFocused(row);
                    // Only the left button starts a drag.
                    this.setDragging(button == 0);
                }
                return true;
            }
        }
        return false;
    }

    @Override
    protected void updateWidgetNarration(@NotNull NarrationElementOutput output) { }

    /**
     * Animated editable row containing one inline {@link EditBox} and a delete button.
     *
     * <p>Sub-pixel render offsets from the animation are cached during rendering so that hit tests match the drawn
     * position. Clipping/focus checks use the content area, so text fields do not receive half-clipped clicks.</p>
     */
    @OnlyIn(Dist.CLIENT)
    public static final class Entry extends AnimatedEntry<Entry> {

        private final EntryList parentList;
        private final EditBox textBox;
        private final Button deleteButton;
        private float renderOffsetX;
        private float renderOffsetY;
        /**
         * -1 never matches the list counter, which is 1 before the first row is drawn, so a row
         * that has never rendered is never in content.
         */
        private long renderFrame = -1L;
        private boolean renderedInContent;

        public Entry(EntryList parentList, String value) {
            this.parentList = parentList;
            int rowWidth = parentList.getRowWidth();
            // Centers the row. Width 400 with row width 320 gives a left edge of 40.
            int rowLeft = (parentList.width - rowWidth) / 2;
            // The box leaves 25 px for the 5 px gap and the 20 px delete button. A 320 px row
            // gives a 295 px box.
            this.textBox = new EditBox(Minecraft.getInstance().font, rowLeft, 0, rowWidth - 25, 20, Component.empty());
            this.textBox.setMaxLength(512);
            this.textBox.setValue(value);

            this.deleteButton = MenuButtons.remove(b -> parentList.removeEntryAnimated(this))
                    .pos(0, 0).size(20, 20).build();
        }

        /**
         * Returns the trimmed current editor value.
         *
         * <p>{@link ListEditScreen#saveAndClose()} filters empty strings after this trim operation, so blank rows are not
         * written to the list value.</p>
         */
        public String getValue() {
            return textBox.getValue().trim();
        }

        /**
         * Replaces the text currently shown by the editor field.
         */
        public void setValue(String value) {
            this.textBox.setValue(value);
        }

        /**
         * Focuses the inline edit box for this row, unless the row is being removed.
         *
         * <p>Only the text box is focused. The delete button is a normal widget and does not accept keyboard text input.</p>
         */
        @Override
        public void setFocused(boolean f) {
            this.textBox.setFocused(f && isTargetVisible());
        }

        public EditBox getTextBox() {
            return this.textBox;
        }

        @Override
        public void render(@NotNull GuiGraphics g, int i, int y, int x, int w, int h, int mx, int my, boolean hov, float pt) {
            // Retiring rows slide left by (1 - eased progress) of the list width. Progress 0.25
            // with width 400 gives -300.
            float rawX = isTargetVisible() ? slideXFloat(w) : -(1f - easedProgress()) * parentList.width;
            int slideXOffset = Mth.floor(rawX);
            // Keeps only the fractional part, always in [0, 1). For example, rawX -12.3 gives
            // slideXOffset -13 and renderOffsetX 0.7.
            renderOffsetX = rawX - slideXOffset;

            int scroll = Mth.floor(parentList.getScrollAmount());
            // The whole-pixel scroll is added before easing and subtracted afterwards, so easing
            // works on the unscrolled row position.
            float rawY = easedYFloat(y + scroll) - scroll;
            int drawY = Mth.floor(rawY);
            renderOffsetY = rawY - drawY;

            // Widgets sit on whole pixels; the fractions are applied only through the pose
            // translation below.
            textBox.setX(x + slideXOffset);
            textBox.setY(drawY);
            textBox.setWidth(w - 25);
            deleteButton.setX(textBox.getX() + textBox.getWidth() + 5);
            deleteButton.setY(drawY);

            this.renderFrame = parentList.renderFrame;
            // Tested with the full row width w, which spans the box, the gap and the delete
            // button.
            this.renderedInContent = parentList.intersectsViewport(
                    textBox.getX() + renderOffsetX,
                    drawY + renderOffsetY + parentList.getScrollRenderOffset(),
                    w,
                    textBox.getHeight());

            boolean interactive = isTargetVisible() && renderedInContent;
            g.pose().pushPose();
            g.pose().translate(renderOffsetX, renderOffsetY, 0.0);
            try {
                // Rows that are retiring or outside the viewport get a far-off pointer, so their
                // widgets show no hover state.
                int localMouseX = interactive ? Mth.floor(mx - renderOffsetX) : -1_000_000;
                int localMouseY = interactive ? Mth.floor(my - renderOffsetY) : -1_000_000;
                textBox.render(g, localMouseX, localMouseY, pt);
                deleteButton.render(g, localMouseX, localMouseY, pt);
            } finally {
                // Pops in finally so an exception from a widget render cannot leave the pose stack
                // unbalanced.
                g.pose().popPose();
            }
        }

        // Mouse coordinates are shifted by the sub-pixel render offsets before hit-testing the row widgets
        @Override
        public boolean mouseClicked(double mx, double my, int button) {
            if (!parentList.isEntryInContent(this)) return false;
            // Undoes the sub-pixel translation so hit tests match what was drawn.
            mx -= renderOffsetX;
            my -= renderOffsetY;

            boolean consumed = false;
            if (button == 0) {
                if (textBox.isMouseOver(mx, my)) {
                    consumed = textBox.mouseClicked(mx, my, button);
                    if (consumed) {
                        parentList.setFocused(this);
                        parentList.setDragging(true);
                        // Only one row's text box is focused at a time.
                        parentList.children().forEach(e -> e.textBox.setFocused(false));
                        textBox.setFocused(true);
                        // Screen focus is pointed at the box directly; this throws when no screen
                        // is open.
                        Objects.requireNonNull(Minecraft.getInstance().screen).setFocused(textBox);
                    }
                } else {
                    // A left click elsewhere in the row unfocuses its text box.
                    textBox.setFocused(false);
                }
            }

            // The delete button is tested for every mouse button, and it can consume the click as
            // well as the box.
            if (deleteButton.isMouseOver(mx, my)) {
                consumed |= deleteButton.mouseClicked(mx, my, button);
            }
            return consumed;
        }

        // Keyboard must follow clipped focus like the mouse
        public boolean charTyped(char c, int mods) {
            // Short-circuits, so the box receives the character only when it is in content and
            // focused.
            return parentList.isTextBoxInContent(textBox)
                    && textBox.isFocused()
                    && textBox.charTyped(c, mods);
        }

        /**
         * Forwards keyboard input to the text box while the row is still visible in the animated content area.
         */
        @Override
        public boolean keyPressed(int key, int scan, int mods) {
            return parentList.isTextBoxInContent(textBox)
                    && textBox.isFocused()
                    && textBox.keyPressed(key, scan, mods);
        }

        @NotNull
        @Override
        public Component getNarration() {
            return Component.empty();
        }
    }
}
