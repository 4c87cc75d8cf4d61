/*
 * Provides an abstract client-side form screen that lays out labelled rows of controls in a
 * scrolling list, with per-row slide animations, optional comment tooltips, row warnings and a
 * done/cancel footer. Subclasses fill the list in buildRows through row, keyedRow and controlsRow.
 * Each init builds a new list and hands the animators of still-visible rows to the new rows with
 * the same key. Rows hidden by removeRow stay in the list until their animator reports gone, and
 * the list prunes them while rendering. Input reaches a row only when isInteractive holds, which
 * needs the row to have been drawn inside the list during the current render frame.
 */
package com.galvevo.booklinggear.compatibility.extragore;

import com.galvevo.booklinggear.ModConfiguration;
import com.galvevo.booklinggear.data.MenuData;
import com.galvevo.booklinggear.screen.config.visibility.animation.RowAnimator;
import com.galvevo.booklinggear.util.button.MenuButtons;
import com.galvevo.booklinggear.util.screen.MenuLayout;
import com.galvevo.booklinggear.util.screen.background.Background;
import com.galvevo.booklinggear.util.scroll.ScrollSlider;
import com.galvevo.booklinggear.util.scroll.WidgetScrollList;
import com.galvevo.booklinggear.util.text.TextField;
import com.galvevo.booklinggear.util.text.TextUtil;
import com.galvevo.booklinggear.util.title.AnimatedScreenTitle;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.NotNull;

/**
 * Base screen for these forms; it returns to parent when closed and rebuilds all widgets whenever
 * init runs.
 */
@OnlyIn(Dist.CLIENT)
public abstract class ScreenForm extends Screen {
    protected final Screen parent;
    /**
     * Replaced on every init; the old instance is read at the start of init so its visible
     * animators can be carried over.
     */
    protected FormList rows;
    /**
     * Drawn centred at MenuLayout.statusY, cut to the screen width minus 24 pixels.
     */
    protected Component status = Component.empty();
    private AnimatedScreenTitle animatedTitle;
    private Button commentsButton;
    private boolean commentsEnabled;
    /**
     * Holds every tooltip registered through commentTooltip, even while comments are off, so
     * toggling can attach or detach them later; cleared each init because the widgets are
     * recreated.
     */
    private final Map<AbstractWidget, Tooltip> commentTooltips = new HashMap<>();
    /**
     * Reset at the start of each render and set by a row while it draws, so only the current
     * frame's hover produces a tooltip.
     */
    private List<Component> hoveredEntryTooltip;
    /**
     * Captured before a rebuild, a resize or removal, and applied again after the rows are rebuilt
     * in init.
     */
    private double savedScroll;
    /**
     * Filled only during init, between collecting the old rows and buildRows; each Row constructor
     * takes out the entry for its key.
     */
    private final Map<Object, RowAnimator> retainedAnimations = new HashMap<>();
    /**
     * False on the first init, when rows is still null, so the initial rows appear without
     * animation; true on later rebuilds, so newly added rows with widgets animate in.
     */
    private boolean animateNewRows;
    private boolean animateEveryRow;
    /**
     * True only while super.resize runs, which makes the rebuilt rows take their final state at
     * once and reset their vertical position.
     */
    private boolean resizing;
    protected ScreenForm(Screen parent, Component title) { super(title); this.parent = parent; }
    /**
     * Prefixes the translation key, so text("errors") looks up "booklinggear.extragore.errors".
     */
    protected static Component text(String key, Object... args) { return Component.translatable("booklinggear.extragore." + key, args); }
    /**
     * The list must exist before buildRows, because every row helper adds to it; the scroll is
     * restored only after the rows are built, so the offset applies to the full content.
     */
    @Override protected void init() {
        commentsEnabled = MenuData.commentsEnabled();
        commentTooltips.clear();
        retainedAnimations.clear();
        animateNewRows = rows != null;
        animateEveryRow = false;
        // Keep the animators of still-visible rows so a rebuild does not replay their animations
        if (rows != null) {
            for (Row row : rows.children()) {
                if (row.animator.isTargetVisible()) retainedAnimations.put(row.key, row.animator);
            }
        }
        rows = new FormList();
        addWidget(rows);
        addRenderableWidget(ScrollSlider.attach(rows).widget());
        buildRows();
        // Drops animators whose keys the new build did not recreate.
        retainedAnimations.clear();
        rows.setScrollAmount(savedScroll);
        buildFooter();
        // The title object is created once and kept across later init calls.
        if (animatedTitle == null) animatedTitle = new AnimatedScreenTitle(title.getString());
        commentsButton = null;
        if (showCommentsButton()) {
            // Placed 10 pixels from the right edge, 100 wide, at the y that centres a 20-pixel
            // control on the title.
            commentsButton = addRenderableWidget(MenuButtons.comments(this::isCommentsEnabled, this::updateComments)
                .bounds(width - 110, animatedTitle.centeredControlY(font, 20), 100, 20).build());
        }
        // The title's right limit is the comments button's x when the button exists, otherwise the
        // screen width.
        animatedTitle.avoidRightEdge(() -> commentsButton != null ? commentsButton.getX() : width);
    }
    protected boolean showCommentsButton() { return true; }
    protected boolean highlightLabelsWithoutTooltip() { return false; }
    protected final boolean isCommentsEnabled() { return commentsEnabled; }
    /**
     * Reapplies or removes each registered tooltip and clears the hovered tooltip, so no tooltip
     * from the old setting is drawn.
     */
    private void updateComments(boolean enabled) {
        commentsEnabled = enabled; hoveredEntryTooltip = null;
        commentTooltips.forEach((widget, tooltip) -> widget.setTooltip(commentsEnabled ? tooltip : null));
    }
    /**
     * Stores the tooltip even when comments are off, so the widget shows it only while comments
     * are enabled.
     */
    protected final void commentTooltip(AbstractWidget widget, Component description) {
        Tooltip tooltip = Tooltip.create(description); commentTooltips.put(widget, tooltip); widget.setTooltip(commentsEnabled ? tooltip : null);
    }
    protected abstract void buildRows();
    /**
     * Works only when called inside buildRows, before rows are constructed: rows built after it
     * get fresh animators and animate in. Init resets the flag to false.
     */
    protected final void animateAllRows() { retainedAnimations.clear(); animateEveryRow = true; }
    /**
     * Top y of the list; the list's bottom is fixed at the screen height minus 48.
     */
    protected int listTop() { return 32; }
    protected void renderHeader(GuiGraphics graphics) {}
    /**
     * Both default buttons only close the screen; offsets -102 and 2 from the centre leave a
     * 4-pixel gap between the two 100-wide buttons.
     */
    protected void buildFooter() {
        footer(MenuButtons.done(button -> onClose()), -102);
        footer(MenuButtons.cancel(button -> onClose()), 2);
    }
    /**
     * The offset is measured from the horizontal centre of the screen, and the y comes from
     * MenuLayout.buttonY.
     */
    protected void footer(Button.Builder button, int offset) {
        addRenderableWidget(button.bounds(width / 2 + offset, MenuLayout.buttonY(height), 100, 20).build());
    }
    protected void footer(Component label, Runnable action, int offset) { footer(MenuButtons.builder(label, b -> action.run()), offset); }
    protected Button button(Component label, Runnable action) { return button(MenuButtons.builder(label, b -> action.run())); }
    /**
     * The zero position is never kept, because the owning row sets the x, y and width of each
     * widget every time it draws.
     */
    protected Button button(Button.Builder builder) { return builder.bounds(0, 0, 100, 20).build(); }
    /**
     * The responder is attached after setValue, so filling in the initial value does not report a
     * change.
     */
    protected EditBox edit(Component label, String value, Consumer<String> changed) {
        EditBox box = new TextField(font, 0, 0, 100, 20, label);
        box.setMaxLength(32767); box.setValue(value); box.setResponder(changed); return box;
    }
    /**
     * Uses a trailing width of 72, and the label also serves as the row key.
     */
    protected void row(Component label, AbstractWidget... widgets) { row(label, 72, widgets); }
    protected void row(Component label, int trailingWidth, AbstractWidget... widgets) { row(label, trailingWidth, List.of(), widgets); }
    protected void row(Component label, int trailingWidth, List<Component> tooltip, AbstractWidget... widgets) { keyedRow(label, label, trailingWidth, tooltip, widgets); }
    protected void keyedRow(Object key, Component label, int trailingWidth, AbstractWidget... widgets) { keyedRow(key, label, trailingWidth, List.of(), widgets); }
    protected void keyedRow(Object key, Component label, int trailingWidth, List<Component> tooltip, AbstractWidget... widgets) {
        if (widgets.length > 0) { rows.addRow(new Row(key, label, List.of(), tooltip, trailingWidth, widgets)); return; }
        // Text-only rows are wrapped and split into entries of up to two lines each
        List<FormattedCharSequence> lines = font.split(label, rows.getRowWidth() - 10);
        for (int start = 0; start < Math.max(1, lines.size()); start += 2) {
            rows.addRow(new Row(new Object(), label, lines.subList(start, Math.min(start + 2, lines.size())), tooltip, trailingWidth, widgets));
        }
    }
    /**
     * Does nothing without widgets; fillControls lets the first widget stretch over the space that
     * would normally hold the label.
     */
    protected void controlsRow(Object key, int trailingWidth, AbstractWidget... widgets) {
        if (widgets.length == 0) return;
        Row row = new Row(key, Component.empty(), List.of(), List.of(), trailingWidth, widgets); row.fillControls = true; rows.addRow(row);
    }
    /**
     * Changes every visible row with an equal key and skips rows that are sliding out; edit boxes
     * in the row get the new label as their message as well.
     */
    protected void relabelRow(Object key, Component label) {
        for (Row row : rows.children()) {
            if (row.key.equals(key) && row.animator.isTargetVisible()) {
                row.label = label;
                for (AbstractWidget widget : row.widgets) if (widget instanceof EditBox) widget.setMessage(label);
            }
        }
    }
    /**
     * The list is copied; passing an empty list clears the warning, because a row counts as warned
     * only when the list has entries.
     */
    protected void rowWarning(Object key, List<Component> warning) {
        for (Row row : rows.children()) if (row.key.equals(key) && row.animator.isTargetVisible()) row.warning = List.copyOf(warning);
    }
    /**
     * Finds the first row that holds the trigger and ignores rows that are already hiding. It
     * updates the draft first, then ticks the animator, hides the row, drops focus and deactivates
     * its widgets so they ignore input while sliding out. With animations off, the row is made
     * gone at once and pruned immediately.
     */
    protected void removeRow(AbstractWidget trigger, Runnable removeFromDraft) {
        Row target = rows.children().stream().filter(row -> row.widgets.contains(trigger)).findFirst().orElse(null);
        if (target == null || !target.animator.isTargetVisible()) return;
        removeFromDraft.run(); target.animator.tick(); target.animator.setTargetVisible(false); target.setFocused(null); target.setDragging(false);
        for (AbstractWidget widget : target.widgets) { widget.setFocused(false); widget.active = false; }
        if (rows.getFocused() == target) rows.setFocused(null); rows.setDragging(false); hoveredEntryTooltip = null;
        if (!ModConfiguration.ANIMATIONS_ENABLED.get()) { target.animator.setInstantState(false); rows.pruneRemovedRows(); }
    }
    /**
     * Returns a screen y: the animated top if the row was drawn this frame, otherwise its layout
     * top, plus the list's scroll render offset. It returns NaN when no visible row has the key.
     */
    protected final double rowTop(Object key) {
        for (Row row : rows.children()) {
            if (row.key.equals(key) && row.animator.isTargetVisible()) {
                return (row.renderedFrame == rows.renderFrame ? row.visualTop : rows.topOf(row)) + rows.getScrollRenderOffset();
            }
        }
        return Double.NaN;
    }
    /**
     * Sets focus along the whole chain of screen, list, row and widget, then scrolls the row into
     * view; nothing happens when no row with the key holds the widget.
     */
    protected final void focusRowWidget(Object key, AbstractWidget widget) {
        for (Row row : rows.children()) {
            if (row.key.equals(key) && row.widgets.contains(widget)) {
                setFocused(rows); rows.setFocused(row); row.setFocused(widget); rows.reveal(row); return;
            }
        }
    }
    /**
     * rebuildWidgets runs init again, so the scroll is saved first for init to restore.
     */
    protected void rebuildForm() { savedScroll = rows.getScrollAmount(); rebuildWidgets(); }
    /**
     * The finally block clears the flag even if the rebuild throws, so later rebuilds animate
     * normally.
     */
    @Override public void resize(@NotNull Minecraft minecraft, int newWidth, int newHeight) {
        if (rows != null) savedScroll = rows.getScrollAmount();
        resizing = true;
        try { super.resize(minecraft, newWidth, newHeight); } finally { resizing = false; }
    }
    @Override public void removed() { if (rows != null) savedScroll = rows.getScrollAmount(); super.removed(); }
    @Override public void onClose() { minecraft.setScreen(parent); }
    /**
     * First the list drops focus from a control that is not under the click, then the screen drops
     * focus from any other widget not under the mouse, and only then does the normal click
     * dispatch run.
     */
    @Override public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (rows != null) rows.clearFocusOutside(mouseX, mouseY);
        GuiEventListener focused = getFocused();
        if (focused != null && focused != rows && !focused.isMouseOver(mouseX, mouseY)) {
            setFocused(null);
            setDragging(false);
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }
    /**
     * Focus on a row that has scrolled out of view is cleared before dispatch, so keys never reach
     * a hidden control. Unhandled keys may scroll the list by 24, one row height; focus is checked
     * again afterwards because the focused row may now be clipped.
     */
    @Override public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (rows != null) rows.clearClippedFocus();
        if (super.keyPressed(keyCode, scanCode, modifiers)) return true;
        if (!ScrollSlider.handleKeyScroll(rows, keyCode, modifiers, 24)) return false;
        rows.clearClippedFocus(); return true;
    }
    /**
     * The background is drawn at the start of render instead.
     */
    @Override public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {}
    /**
     * Draws in order: background, list, header, title, status, screen widgets, and the row tooltip
     * last so it sits above everything else.
     */
    @Override public void render(@NotNull GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        Background.dirt(this, graphics); hoveredEntryTooltip = null; rows.render(graphics, mouseX, mouseY, partialTicks); rows.clearClippedFocus(); renderHeader(graphics);
        animatedTitle.render(graphics, font, width);
        graphics.drawCenteredString(font, font.plainSubstrByWidth(status.getString(), width - 24), width / 2, MenuLayout.statusY(height), 0xFFCC88);
        super.render(graphics, mouseX, mouseY, partialTicks);
        if (hoveredEntryTooltip != null && !hoveredEntryTooltip.isEmpty()) graphics.renderComponentTooltip(font, hoveredEntryTooltip, mouseX, mouseY);
    }
    /**
     * A list of 24-pixel rows from listTop to 48 pixels above the screen bottom, with the
     * selection highlight turned off.
     */
    protected final class FormList extends WidgetScrollList<Row> {
        /**
         * Raised once per list render; rows store it to show that their position data belongs to
         * the current frame.
         */
        private long renderFrame;
        private FormList() { super(ScreenForm.this.minecraft, ScreenForm.this.width, ScreenForm.this.height, ScreenForm.this.listTop(), ScreenForm.this.height - 48, 24); setRenderBackground(true); setRenderTopAndBottom(true); setRenderSelection(false); }
        private void addRow(Row row) { addEntry(row); }
        private int topOf(Row row) { return getRowTop(children().indexOf(row)); }
        private void reveal(Row row) { ensureVisible(row); }
        /**
         * The row width is the screen width minus 50, but never less than 1.
         */
        @Override public int getRowWidth() { return Math.max(1, width - 50); }
        // The vanilla scrollbar is pushed off-screen; the attached ScrollSlider is drawn instead
        @Override protected int getScrollbarPosition() { return width + 2000; }
        /**
         * Leaves the rightmost 12 pixels of the list out, so clicks and scrolling there do not
         * reach the rows.
         */
        private boolean inViewport(double x, double y) { return x >= getLeft() && x < getRight() - 12 && y >= getTop() && y < getBottom(); }
        /**
         * Every animator ticks and finished rows are pruned before the frame counter rises, so
         * each row drawn in this pass records the new frame number.
         */
        @Override public void renderWidget(@NotNull GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
            for (Row row : children()) row.animator.tick(); pruneRemovedRows(); renderFrame++; super.renderWidget(graphics, mouseX, mouseY, partialTicks);
        }
        /**
         * Removes each row whose animator reports gone and clears focus that pointed at it.
         */
        private void pruneRemovedRows() {
            boolean changed = false;
            Iterator<Row> iterator = children().iterator();
            while (iterator.hasNext()) {
                Row row = iterator.next(); if (!row.animator.isGone()) continue;
                row.setFocused(null); if (getFocused() == row) setFocused(null); iterator.remove(); changed = true;
            }
            if (changed) {
                // Re-clamp the scroll and shift the remaining rows so they don't jump
                double previousScroll = getScrollAmount();
                setScrollAmount(previousScroll);
                // For example, if removing a row lowers the maximum scroll so that 100 is clamped
                // to 76, the delta is -24, and every remaining animator is shifted by that amount.
                float scrollDelta = (float) (getScrollAmount() - previousScroll);
                for (Row row : children()) row.animator.shiftY(scrollDelta);
            }
        }
        /**
         * Clears focus when the focused row is not interactive, when its animated top lies above
         * the list top, or when its top plus the item height minus 4 lies below the list bottom;
         * with 24-pixel rows, a top 19 pixels above the bottom already counts as clipped.
         */
        private void clearClippedFocus() {
            Row focused = (Row) getFocused(); if (focused == null) return;
            double top = focused.visualTop + getScrollRenderOffset();
            if (!focused.isInteractive() || top < getTop() || top + itemHeight - 4 > getBottom()) { focused.setFocused(null); setFocused(null); setDragging(false); }
        }
        /**
         * Keeps focus only when the click is inside the viewport on the focused control of an
         * interactive row. The click is first turned into row coordinates by removing the scroll
         * offset and the row's sub-pixel offset; otherwise it clears focus on the control, the
         * row, the list and, if needed, the screen.
         */
        private void clearFocusOutside(double x, double y) {
            Row focused = (Row) getFocused();
            if (focused == null || focused.getFocused() == null) return;
            GuiEventListener control = focused.getFocused();
            double controlX = x - focused.renderOffsetX, controlY = y - getScrollRenderOffset() - focused.renderOffsetY;
            if (inViewport(x, y) && focused.isInteractive() && control.isMouseOver(controlX, controlY)) return;
            control.setFocused(false); focused.setFocused(null); focused.setDragging(false); setFocused(null); setDragging(false);
            if (ScreenForm.this.getFocused() == this) { ScreenForm.this.setFocused(null); ScreenForm.this.setDragging(false); }
        }
        /**
         * Rows are tried from last to first, so where animated rows overlap, the later row
         * receives the click.
         */
        @Override public boolean mouseClicked(double x, double y, int button) {
            if (!inViewport(x, y)) return false;
            double rowY = y - getScrollRenderOffset();
            Row previous = (Row) getFocused();
            for (int index = children().size() - 1; index >= 0; index--) {
                Row row = children().get(index);
                if (!row.mouseClicked(x, rowY, button)) continue;
                if (previous != null && previous != row) { previous.setFocused(null); previous.setDragging(false); }
                // A row that accepts the click while hiding gets no focus; dragging starts only
                // for the left button.
                if (row.animator.isTargetVisible()) { setFocused(row); setDragging(button == 0); }
                else { row.setFocused(null); row.setDragging(false); }
                return true;
            }
            return false;
        }
        /**
         * Scrolling works only inside the viewport, and afterwards a focused row that has left the
         * view loses focus.
         */
        @Override public boolean mouseScrolled(double x, double y, double horizontalDelta, double delta) {
            if (!inViewport(x, y)) return false;
            boolean result = super.mouseScrolled(x, y, horizontalDelta, delta);
            clearClippedFocus();
            return result;
        }
        @Override public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
            return inViewport(x, y) && super.mouseDragged(x, y, button, dx, dy);
        }
    }
    /**
     * One list entry: either a label with widgets on the right, or up to two lines of wrapped
     * text.
     */
    protected final class Row extends ContainerObjectSelectionList.Entry<Row> {
        private final Object key; private Component label; private final RowAnimator animator;
        /**
         * The fractional parts of the animated position are applied as a pose translation and
         * subtracted from mouse coordinates on input; visualTop is the animated top in list
         * content coordinates.
         */
        private float renderOffsetX, renderOffsetY, visualTop;
        /**
         * Starts at -1, so a row that has never been drawn does not match the frame counter and
         * cannot be interactive.
         */
        private long renderedFrame = -1;
        private boolean renderedInContent;
        private final List<AbstractWidget> widgets; private final List<FormattedCharSequence> labelLines; private final List<Component> tooltip; private List<Component> warning = List.of();
        private final int[] preferredWidths; private boolean fillControls;
        /**
         * Reuses the retained animator for the key; if two rows share a key, only the first gets
         * it. A new animator animates for animateAllRows, or for rows with widgets during a
         * rebuild, and otherwise starts in its final state. Preferred widths take trailingWidth
         * for the second widget and the current width for the others, for example {100, 72} for
         * two 100-wide widgets with the default trailing width.
         */
        private Row(Object key, Component label, List<FormattedCharSequence> labelLines, List<Component> tooltip, int trailingWidth, AbstractWidget... widgets) {
            this.key = key; this.label = label;
            RowAnimator previous = retainedAnimations.remove(key);
            animator = previous == null ? new RowAnimator() : previous;
            if (previous == null) {
                boolean animate = animateEveryRow || animateNewRows && widgets.length > 0;
                animator.setInstantState(resizing || !animate || !ModConfiguration.ANIMATIONS_ENABLED.get());
                animator.setTargetVisible(true);
            }
            if (resizing) animator.resetY();
            this.widgets = Arrays.asList(widgets); this.labelLines = List.copyOf(labelLines); this.tooltip = List.copyOf(tooltip);
            preferredWidths = new int[widgets.length];
            for (int i = 0; i < widgets.length; i++) preferredWidths[i] = i == 1 ? trailingWidth : widgets[i].getWidth();
        }
        @Override public void render(@NotNull GuiGraphics graphics, int index, int y, int x, int rowWidth, int rowHeight, int mouseX, int mouseY, boolean hovered, float partialTicks) {
            // A visible row uses the animator's horizontal slide; a hiding row moves left,
            // reaching -width as eased() falls to 0.
            float slide = animator.isTargetVisible() ? animator.slideXFloat(rowWidth) : -(1f - animator.eased()) * width;
            int scroll = Mth.floor(rows.getScrollAmount());
            // The vertical easing is worked out in content coordinates (y plus the scroll) and
            // then converted back, so scrolling does not itself start a slide.
            visualTop = animator.easedYFloat(y + scroll) - scroll; int drawX = x + Mth.floor(slide), drawY = Mth.floor(visualTop);
            renderOffsetX = slide - Mth.floor(slide); renderOffsetY = visualTop - drawY; renderedFrame = rows.renderFrame;
            double screenY = visualTop + rows.getScrollRenderOffset();
            // True when the row's drawn box overlaps the list bounds on both axes; isInteractive
            // depends on it.
            renderedInContent = drawX + renderOffsetX < rows.getRight() && drawX + renderOffsetX + rowWidth > rows.getLeft()
                && screenY < rows.getBottom() && screenY + rowHeight > rows.getTop();
            boolean interactive = isInteractive() && rows.inViewport(mouseX, mouseY + rows.getScrollRenderOffset());
            graphics.pose().pushPose(); graphics.pose().translate(renderOffsetX, renderOffsetY, 0);
            try {
                // A far-away mouse position keeps non-interactive rows from showing hover states
                renderContents(graphics, drawX, drawY, rowWidth, rowHeight,
                    interactive ? Mth.floor(mouseX - renderOffsetX) : -10_000,
                    interactive ? Mth.floor(mouseY - renderOffsetY) : -10_000, partialTicks);
            } finally { graphics.pose().popPose(); }
        }
        private void renderContents(GuiGraphics graphics, int x, int y, int rowWidth, int rowHeight, int mouseX, int mouseY, float partialTicks) {
            if (widgets.isEmpty()) {
                for (int line = 0; line < labelLines.size(); line++) {
                    graphics.drawString(font, labelLines.get(line), x + 5, y + 1 + line * 9, 0xE0E6EB);
                }
                return;
            }
            int gap = 5, contentWidth = Math.max(1, rowWidth - 10), gapsWidth = gap * (widgets.size() - 1);
            int desiredWidth = Arrays.stream(preferredWidths).sum();
            int availableWidth = Math.max(widgets.size(), contentWidth - (fillControls ? 0 : Math.min(48, contentWidth / 4) + gap) - gapsWidth);
            // With fillControls, the first widget absorbs all leftover space; for one 100-wide
            // widget in a 380-wide row, it becomes 370 wide.
            int firstWidth = fillControls ? Math.max(1, availableWidth - desiredWidth + preferredWidths[0]) : preferredWidths[0];
            desiredWidth += firstWidth - preferredWidths[0]; double scale = Math.min(1.0, (double) availableWidth / desiredWidth);
            int controlsWidth = gapsWidth;
            for (int i = 0; i < widgets.size(); i++) {
                AbstractWidget widget = widgets.get(i); int widgetWidth = Math.max(1, (int) ((i == 0 ? firstWidth : preferredWidths[i]) * scale));
                // Width is reset only when it changes; an unfocused edit box is then scrolled back
                // to show the start of its text.
                if (widget.getWidth() != widgetWidth) { widget.setWidth(widgetWidth); if (widget instanceof EditBox box && !box.isFocused()) TextField.showTextStart(box); }
                controlsWidth += widget.getWidth();
            }
            // Controls are right-aligned to end 5 pixels from the row edge, and the label gets the
            // space to their left minus one gap, shortened to fit.
            int controlsX = x + rowWidth - 5 - controlsWidth, labelX = x + 5, labelY = y + (rowHeight - 9) / 2;
            int labelWidth = Math.max(0, controlsX - gap - labelX);
            String display = TextUtil.abbreviate(font, label.getString(), labelWidth);
            boolean warned = !warning.isEmpty();
            List<Component> details = warned ? warning : tooltip;
            // A warning replaces the normal tooltip and is shown even while comments are off.
            boolean showTooltip = (ScreenForm.this.commentsEnabled || warned) && !details.isEmpty();
            boolean overLabel = (showTooltip || highlightLabelsWithoutTooltip()) && isInteractive()
                && !display.isEmpty() && mouseX >= labelX && mouseX < labelX + font.width(display) && mouseY >= labelY && mouseY < labelY + 9;
            // Warned labels are red and lighter when hovered; other labels turn yellow when
            // hovered.
            int labelColor = warned ? (overLabel ? 0xFFAAAA : 0xFF7777) : (overLabel ? 0xFFFFA0 : 0xFFFFFF);
            graphics.drawString(font, display, labelX, labelY, labelColor, false);
            if (overLabel && showTooltip) hoveredEntryTooltip = details;
            int left = controlsX; boolean inside = isInteractive();
            for (AbstractWidget widget : widgets) {
                widget.setX(left); widget.setY(y + (rowHeight - widget.getHeight()) / 2);
                // Widgets in non-interactive rows get a far-away mouse position, so they show no
                // hover state.
                widget.render(graphics, inside ? mouseX : -10_000, inside ? mouseY : -10_000, partialTicks);
                // In a warned row, hovering over any widget also shows the warning.
                if (warned && inside && widget.isMouseOver(mouseX, mouseY)) hoveredEntryTooltip = warning;
                left += widget.getWidth() + gap;
            }
        }
        /**
         * Requires a visible target, a draw in the current list frame, and an on-screen position.
         */
        private boolean isInteractive() { return animator.isTargetVisible() && renderedFrame == rows.renderFrame && renderedInContent; }
        /**
         * Each input handler is gated on isInteractive and corrects the mouse position by the
         * sub-pixel render offset.
         */
        @Override public boolean mouseClicked(double mouseX, double mouseY, int button) { return isInteractive() && super.mouseClicked(mouseX - renderOffsetX, mouseY - renderOffsetY, button); }
        @Override public boolean mouseDragged(double mouseX, double mouseY, int button, double dx, double dy) { return isInteractive() && super.mouseDragged(mouseX - renderOffsetX, mouseY - renderOffsetY, button, dx, dy); }
        @Override public boolean mouseReleased(double mouseX, double mouseY, int button) { return isInteractive() && super.mouseReleased(mouseX - renderOffsetX, mouseY - renderOffsetY, button); }
        @Override public boolean keyPressed(int keyCode, int scanCode, int modifiers) { return isInteractive() && super.keyPressed(keyCode, scanCode, modifiers); }
        @Override public boolean charTyped(char character, int modifiers) { return isInteractive() && super.charTyped(character, modifiers); }
        /**
         * A hiding row exposes no children or narratables, so focus traversal and narration skip
         * it.
         */
        @Override public @NotNull List<? extends GuiEventListener> children() { return animator.isTargetVisible() ? widgets : List.of(); }
        @Override public @NotNull List<? extends NarratableEntry> narratables() { return animator.isTargetVisible() ? widgets : List.of(); }
    }
    /**
     * Opens a child form whose parent is this screen, with one text row per message and a single
     * back button centred by its -50 offset; closing the child shows this screen again.
     */
    protected void errors(List<Component> messages) {
        minecraft.setScreen(new ScreenForm(this, text("errors")) {
            @Override protected void buildRows() { for (Component message : messages) row(message); }
            @Override protected void buildFooter() { footer(MenuButtons.back(button -> onClose()), -50); }
        });
    }
}
