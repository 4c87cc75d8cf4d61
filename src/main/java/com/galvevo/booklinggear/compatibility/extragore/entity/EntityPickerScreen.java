/*
 * Shows a searchable list of catalog entities and lets the user build an ordered selection, either
 * by toggling rows or by typing IDs into a manual field. On Done, the selection is passed to a
 * callback. The constructor indexes catalog entries by ID and normalizes the group's existing IDs,
 * so rows and manual input can reject them. init rebuilds every widget on each open or resize,
 * restoring the search text, manual text and scroll offset kept in fields. EntityList.replace
 * reuses rows across searches, and a per-list frame counter lets clicks reach only rows drawn in
 * the latest frame.
 */
package com.galvevo.booklinggear.compatibility.extragore.entity;

import com.galvevo.booklinggear.ModConfiguration;
import com.galvevo.booklinggear.compatibility.extragore.config.ConfigFile;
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

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.NotNull;

/**
 * Dirt-menu chooser for adding one or many allowed entities to an ExtraGore
 * group. Existing IDs remain visible but cannot be selected again.
 */
@OnlyIn(Dist.CLIENT)
final class EntityPickerScreen extends Screen {
    private final Screen parent;
    private final EntityCatalog catalog;
    /**
     * Normalized IDs already in the group: their rows stay disabled and manual input rejects them.
     */
    private final Set<String> existingIds = new HashSet<>();
    /**
     * Catalog entries keyed by ID, used to check that a manually typed ID exists in the catalog.
     */
    private final Map<String, EntityCatalog.Entry> allowed = new HashMap<>();
    /**
     * Insertion-ordered, so the callback gets IDs in the order they were picked; deselecting and
     * reselecting a row moves it to the end.
     */
    private final LinkedHashSet<String> selectedIds = new LinkedHashSet<>();
    private final Consumer<List<String>> onAdd;
    /**
     * Entity ID to names of other groups already holding it; a non-empty list makes the row red
     * and gives it a tooltip.
     */
    private final Map<String, List<String>> otherGroups;
    private EntityList rows;
    private EditBox searchBox;
    private EditBox manualBox;
    private Button addButton;
    private boolean commentsEnabled;
    private AnimatedScreenTitle animatedTitle;
    /**
     * Cleared at the start of every render, set by the status line or a hovered row, and drawn
     * after all widgets so it sits on top.
     */
    private List<Component> hoveredTooltip;
    private Component status = Component.empty();
    /**
     * The search and manual texts live here rather than only in the EditBoxes, so they survive
     * init being rerun on resize.
     */
    private String search = "";
    private String manual = "";
    /**
     * Captured on resize and removal and reapplied in init.
     */
    private double savedScroll;
    /**
     * Computed once per frame before rows render, so rows ignore the pointer over the header,
     * footer or right edge strip.
     */
    private boolean pointerInRows;

    EntityPickerScreen(Screen parent, EntityCatalog catalog, Set<String> existingIds,
                       Consumer<List<String>> onAdd) {
        // Passes an empty other-groups map, so no row is marked as used elsewhere.
        this(parent, catalog, existingIds, Map.of(), onAdd);
    }

    EntityPickerScreen(Screen parent, EntityCatalog catalog, Set<String> existingIds,
                       Map<String, List<String>> otherGroups, Consumer<List<String>> onAdd) {
        super(text("entities.picker.title"));
        this.parent = parent;
        this.catalog = catalog;
        this.onAdd = onAdd;
        // Map.copyOf makes an immutable copy and throws on null keys or values.
        this.otherGroups = Map.copyOf(otherGroups);
        for (EntityCatalog.Entry entry : catalog.entries()) this.allowed.put(entry.id(), entry);
        for (String id : existingIds) {
            String normalized = ConfigFile.normalizeEntityId(id);
            // IDs that fail normalization (null) are dropped and never count as already added.
            if (normalized != null) this.existingIds.add(normalized);
        }
    }

    /**
     * Every key gets the booklinggear.extragore. prefix; args fill the translation's placeholders.
     */
    private static Component text(String key, Object... args) {
        return Component.translatable("booklinggear.extragore." + key, args);
    }

    @Override
    protected void init() {
        commentsEnabled = MenuData.commentsEnabled();
        rows = new EntityList();
        // Field widths come from the row area so the text fields line up with the rows; Math.max
        // keeps them at least 1 pixel on tiny windows.
        int width = Math.max(1, rows.getRowWidth() - 10);
        int left = rows.getRowLeft() + 5;
        searchBox = field(left, 30, width, text("entities.search"), search);
        // Typing clears the status and rebuilds results with resetScroll true, so the list jumps
        // to the top and newly created rows animate in.
        searchBox.setResponder(value -> { search = value; status = Component.empty(); updateResults(true); });
        addRenderableWidget(searchBox);
        addWidget(rows);
        addRenderableWidget(ScrollSlider.attach(rows).widget());
        // The first fill passes false, so rows appear without animation and the saved scroll can
        // be restored on the next line.
        updateResults(false);
        rows.setScrollAmount(savedScroll);
        int addWidth = 100;
        // The manual field sits 38 px above the content bottom, sharing a line with the 100-wide
        // Add button placed flush right after a 5 px gap.
        manualBox = field(left, MenuLayout.contentBottom(height) - 38,
                Math.max(1, width - addWidth - 5), text("entities.manual"), manual);
        manualBox.setResponder(value -> {
            manual = value;
            status = Component.empty();
            // Add is enabled only while the manual field holds non-blank text.
            if (addButton != null) addButton.active = !manual.isBlank();
        });
        addRenderableWidget(manualBox);
        addButton = addRenderableWidget(MenuButtons.builder(text("entities.add"), button -> addManual())
                .bounds(left + width - addWidth, MenuLayout.contentBottom(height) - 38, addWidth, 20).build());
        addButton.active = !manual.isBlank();
        addRenderableWidget(MenuButtons.done(button -> done())
                .bounds(this.width / 2 - 102, MenuLayout.buttonY(height), 100, 20).build());
        addRenderableWidget(MenuButtons.cancel(button -> onClose())
                .bounds(this.width / 2 + 2, MenuLayout.buttonY(height), 100, 20).build());
        // Created only once, so a resize does not restart the title animation.
        if (animatedTitle == null) animatedTitle = new AnimatedScreenTitle(title.getString());
        setInitialFocus(searchBox);
    }

    private EditBox field(int x, int y, int width, Component label, String value) {
        EditBox box = new TextField(font, x, y, width, 20, label);
        // The large limit lets one field hold a long separator-delimited list of IDs.
        box.setMaxLength(32767);
        box.setHint(label);
        box.setValue(value);
        return box;
    }

    private void updateResults(boolean resetScroll) {
        // Does nothing until init has built the list.
        if (rows == null) return;
        // resetScroll doubles as the sticky flag, so only rows created by a search animate in.
        rows.replace(catalog.search(search), resetScroll);
        if (resetScroll) {
            savedScroll = 0;
            rows.setScrollAmount(0);
        }
    }

    /**
     * Returns true when the field is blank or every token was accepted; false leaves the text in
     * place with a status message. Validation is all-or-nothing: the first bad token returns
     * before anything reaches selectedIds. Example: "a:b;a:b" splits into two tokens; if both
     * normalize to the same ID, the second fails additions.add and reports a duplicate.
     */
    private boolean addManual() {
        if (manual.isBlank()) return true;
        LinkedHashSet<String> additions = new LinkedHashSet<>();
        for (String token : manual.trim().split("[\\s,;]+")) {
            // trim only strips whitespace, so input like ",x" splits into an empty first token
            // that is skipped here.
            if (token.isEmpty()) continue;
            String id = ConfigFile.normalizeEntityId(token);
            if (id == null) { status = text("entities.invalid", token); return false; }
            if (!allowed.containsKey(id)) { status = text("entities.not_allowed", id); return false; }
            if (existingIds.contains(id) || selectedIds.contains(id) || !additions.add(id)) {
                status = text("entities.duplicate", id);
                return false;
            }
        }
        // Reached when the input holds only separators, e.g. ",;", which yields no non-empty
        // token.
        if (additions.isEmpty()) { status = text("entities.invalid", manual); return false; }
        selectedIds.addAll(additions);
        // setValue fires the responder, which clears manual and disables Add.
        manualBox.setValue("");
        // Updates row labels so IDs picked by typing show as selected.
        rows.children().forEach(EntityRow::refresh);
        status = Component.empty();
        return true;
    }

    private void done() {
        // Done commits any pending manual text first; invalid text keeps the screen open with its
        // status shown.
        if (!addManual()) return;
        // The callback gets an immutable snapshot in selection order.
        onAdd.accept(List.copyOf(selectedIds));
        onClose();
    }

    @Override
    public void resize(@NotNull Minecraft minecraft, int width, int height) {
        // super.resize reruns init, so the scroll is saved first and manual focus is restored
        // afterwards, since init focuses the search box.
        if (rows != null) savedScroll = rows.getScrollAmount();
        boolean manualFocused = manualBox != null && manualBox.isFocused();
        super.resize(minecraft, width, height);
        if (manualFocused) setFocused(manualBox);
    }

    @Override
    public void removed() {
        if (rows != null) savedScroll = rows.getScrollAmount();
        super.removed();
    }

    /**
     * Returns to the parent without calling onAdd, so Cancel discards the selection.
     */
    @Override public void onClose() { minecraft.setScreen(parent); }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Before dispatch, focus is dropped from a row that was not clicked, and from any other
        // focused widget the pointer is not over.
        if (rows != null) rows.clearFocusOutside(mouseX, mouseY);
        GuiEventListener clipped = getFocused();
        if (clipped != null && clipped != rows && !clipped.isMouseOver(mouseX, mouseY)) {
            setFocused(null);
            setDragging(false);
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        rows.clearClippedFocus();
        // GLFW codes 257 and 335 are Enter and keypad Enter; Enter in the manual field adds IDs
        // without closing the screen.
        if (manualBox.isFocused() && (keyCode == 257 || keyCode == 335)) {
            addManual();
            return true;
        }
        if (super.keyPressed(keyCode, scanCode, modifiers)) return true;
        // Unhandled keys may scroll the list in 42-pixel row steps; focus is rechecked because
        // scrolling can push the focused row out of view.
        if (!ScrollSlider.handleKeyScroll(rows, keyCode, modifiers, 42)) return false;
        rows.clearClippedFocus();
        return true;
    }

    /**
     * Left empty because render paints the dirt background itself.
     */
    @Override public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float delta) {}

    @Override
    public void render(@NotNull GuiGraphics g, int mouseX, int mouseY, float delta) {
        Background.dirt(this, g); hoveredTooltip = null;
        pointerInRows = rows.inViewport(mouseX, mouseY);
        rows.render(g, mouseX, mouseY, delta);
        // A focused row that this frame left outside the viewport loses focus.
        rows.clearClippedFocus();
        animatedTitle.render(g, font, width);
        g.drawCenteredString(font, text("entities.results",
                rows.children().size(), selectedIds.size()), width / 2, 55, 0xFFFFFF);
        if (rows.children().isEmpty()) {
            // Centers the empty-list message vertically in the list area, at least 4 px below its
            // top.
            g.drawCenteredString(font, text("entities.no_results"), width / 2,
                    rows.getTop() + Math.max(4, (rows.getBottom() - rows.getTop() - font.lineHeight) / 2), 0x9BAAB6);
        }
        if (!status.getString().isEmpty()) {
            // Abbreviated to the window width minus 24, leaving 12 px margins; the full text stays
            // available as a tooltip.
            String shown = TextUtil.abbreviate(font, status.getString(), Math.max(0, width - 24));
            g.drawCenteredString(font, shown, width / 2, MenuLayout.statusY(height), 0xFFCC88);
            // The status tooltip appears only when comments are enabled and the pointer is in the
            // band between the status line and the content bottom.
            if (commentsEnabled && mouseY >= MenuLayout.statusY(height) - 1
                    && mouseY < MenuLayout.contentBottom(height) - 1 && mouseX >= 12 && mouseX < width - 12) {
                hoveredTooltip = List.of(status);
            }
        }
        // Widgets draw over the list, then the tooltip is drawn last.
        super.render(g, mouseX, mouseY, delta);
        if (hoveredTooltip != null) g.renderComponentTooltip(font, hoveredTooltip, mouseX, mouseY);
    }

    private final class EntityList extends WidgetScrollList<EntityRow> {
        /**
         * Counts list renders; each row stores the value when drawn, so rows that were not drawn
         * in the latest frame can be told apart.
         */
        private long renderFrame;

        /**
         * Rows are 42 px tall; the list runs from y 68 to height minus 76, kept at least one pixel
         * tall.
         */
        private EntityList() { super(EntityPickerScreen.this.minecraft, EntityPickerScreen.this.width, EntityPickerScreen.this.height, 68, Math.max(69, EntityPickerScreen.this.height - 76), 42); setRenderBackground(true); setRenderTopAndBottom(true); setRenderSelection(false); }

        /**
         * Rows for IDs still in the results are reused, keeping their button and animation state;
         * only new rows take sticky. Focus is cleared before clearEntries so no removed row keeps
         * it.
         */
        private void replace(List<EntityCatalog.Entry> entries, boolean sticky) {
            Map<String, EntityRow> reusable = new HashMap<>();
            for (EntityRow row : children()) reusable.put(row.entry.id(), row);
            if (getFocused() != null) getFocused().setFocused(null);
            setFocused(null); setDragging(false); clearEntries();
            for (EntityCatalog.Entry entry : entries) {
                EntityRow row = reusable.get(entry.id());
                if (row == null) row = new EntityRow(entry, sticky);
                // A reused row cannot take clicks until it is drawn again.
                row.renderedFrame = -1L;
                addEntry(row);
            }
        }

        public int getRowWidth() { return Math.max(1, width - 50); }
        /**
         * Moves the built-in scrollbar far off-screen; the attached ScrollSlider draws scrolling
         * instead.
         */
        protected int getScrollbarPosition() { return width + 2000; }

        private boolean inViewport(double mouseX, double mouseY) {
            // Leaves out the right-most 12 pixels of the list.
            return isWithinViewport(mouseX, mouseY) && mouseX < getRight() - 12;
        }

        @Override public void renderWidget(@NotNull GuiGraphics g, int mouseX, int mouseY, float delta) {
            renderFrame++; super.renderWidget(g, mouseX, mouseY, delta);
        }

        private void clearFocusOutside(double mouseX, double mouseY) {
            EntityRow focused = getFocused();
            GuiEventListener child = focused != null ? focused.getFocused() : null;
            // Focus survives only when the click is in the viewport on the focused row's button,
            // and that row was drawn in the latest frame. The y value is shifted by the scroll
            // render offset to match where the button was drawn.
            if (child != null && inViewport(mouseX, mouseY) && focused.renderedFrame == renderFrame
                    && child.isMouseOver(mouseX, mouseY - getScrollRenderOffset())) return;
            if (focused != null) { focused.setFocused(null); focused.setDragging(false); }
            setFocused(null); setDragging(false);
            // Also releases screen-level focus held by the list itself.
            if (EntityPickerScreen.this.getFocused() == this) {
                EntityPickerScreen.this.setFocused(null);
                EntityPickerScreen.this.setDragging(false);
            }
        }

        private void clearClippedFocus() {
            EntityRow focused = getFocused();
            if (focused == null) return;
            int index = children().indexOf(focused);
            // An index below zero means the focused row is no longer in the list.
            double top = index < 0 ? -1 : getRowTop(index) + getScrollRenderOffset();
            // Focus is dropped when the row sticks out above the top or below the bottom, so a
            // half-hidden button cannot be triggered by keys.
            if (index < 0 || top < getTop() || top + itemHeight > getBottom()) {
                focused.setFocused(null);
                setFocused(null);
                setDragging(false);
            }
        }

        @Override public boolean mouseClicked(double mouseX, double mouseY, int button) {
            // Pointer events outside the viewport are refused, so rows scrolled under the header
            // or footer never react.
            return inViewport(mouseX, mouseY) && super.mouseClicked(mouseX, mouseY, button);
        }
        @Override public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
            if (!inViewport(mouseX, mouseY)) return false;
            boolean handled = super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
            clearClippedFocus();
            return handled;
        }
        @Override public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
            return inViewport(mouseX, mouseY) && super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
        }
    }

    private final class EntityRow extends ContainerObjectSelectionList.Entry<EntityRow> {
        private final EntityCatalog.Entry entry;
        private final Button select;
        private final List<Component> tooltip;
        private final List<String> otherGroups;
        private final boolean usedElsewhere;
        private final RowAnimator animator = new RowAnimator();
        private long renderedFrame = -1L;

        private EntityRow(EntityCatalog.Entry entry, boolean sticky) {
            this.entry = entry;
            otherGroups = EntityPickerScreen.this.otherGroups.getOrDefault(entry.id(), List.of());
            usedElsewhere = !otherGroups.isEmpty();
            // Rows created by a search start in the animator's non-instant state with visible as
            // the target, only when animations are enabled; otherwise they show at once.
            if (sticky && ModConfiguration.ANIMATIONS_ENABLED.get()) {
                animator.setInstantState(false);
                animator.setTargetVisible(true);
            }
            tooltip = EntityListScreen.otherGroupsTooltip(otherGroups);
            select = MenuButtons.builder(Component.empty(), button -> {
                // Already-added IDs have a disabled button, but the handler ignores them as well.
                if (existingIds.contains(entry.id())) return;
                // Toggles: removes the ID if it was selected, otherwise appends it.
                if (!selectedIds.remove(entry.id())) selectedIds.add(entry.id());
                status = Component.empty();
                refresh();
            }).createNarration(default_ -> {
                MutableComponent name = default_.get().append(": ").append(entry.name())
                        .append(" (").append(entry.id()).append(")");
                if (usedElsewhere) name.append(". ").append(text("entities.other_groups"))
                        .append(" ").append(String.join(", ", otherGroups));
                return name;
            }).bounds(0, 0, 100, 20).build();
            refresh();
        }

        private void refresh() {
            boolean exists = existingIds.contains(entry.id());
            // Label priority: already added, then selected, then select.
            select.active = !exists;
            select.setMessage(text(exists ? "entities.already_added"
                    : selectedIds.contains(entry.id()) ? "entities.selected" : "entities.select"));
        }

        @Override
        public void render(@NotNull GuiGraphics g, int index, int rowTop, int left, int entryWidth,
                           int entryHeight, int mouseX, int mouseY, boolean hovered, float delta) {
            animator.tick();
            float alpha = animator.eased();
            select.visible = alpha > 0.001F;
            // A hidden row resets its frame stamp so clicks on it are refused.
            if (!select.visible) { renderedFrame = -1L; return; }
            int slide = animator.slideX(12);
            // The eased alpha goes in the top byte, never below 4; e.g. 0.5 gives round(127.5) =
            // 128, shifted left 24 bits.
            int a = Math.max(4, Math.round(alpha * 255)) << 24;
            int x = left + 5 + slide;
            // Leaves 110 px for the 100-wide button and the margins.
            int nameWidth = Math.max(0, entryWidth - 110);
            String name = TextUtil.abbreviate(font, entry.name(), nameWidth);
            boolean overName = pointerInRows && usedElsewhere
                    && mouseX >= x && mouseX < x + font.width(name)
                    && mouseY >= rowTop + 7 && mouseY < rowTop + 7 + font.lineHeight;
            // Red tones mark IDs held by other groups; hovering the name lightens either color.
            int nameColor = usedElsewhere ? (overName ? 0xFFAAAA : 0xFF7777) : (overName ? 0xFFFFA0 : 0xFFFFFF);
            g.drawString(font, name, x, rowTop + 7, a | nameColor, false);
            String id = TextUtil.abbreviate(font, entry.id(), Math.max(0, entryWidth - 10));
            g.drawString(font, id, x, rowTop + 27, a | (usedElsewhere ? 0xCF7878 : 0x9BAAB6), false);
            select.setX(left + entryWidth - 105 + slide);
            select.setY(rowTop + 2);
            select.setWidth(100);
            select.setAlpha(alpha);
            // When the pointer is outside the viewport, far-off coordinates are passed so the
            // button shows no hover.
            select.render(g, pointerInRows ? mouseX : -10_000, pointerInRows ? mouseY : -10_000, delta);
            boolean overId = pointerInRows && mouseX >= x && mouseX < x + font.width(id)
                    && mouseY >= rowTop + 27 && mouseY < rowTop + 27 + font.lineHeight;
            if (usedElsewhere && (overName || overId
                    || pointerInRows && select.isMouseOver(mouseX, mouseY))) hoveredTooltip = tooltip;
            // Stamps the frame this row was drawn in, which mouseClicked and clearFocusOutside
            // compare against.
            renderedFrame = rows.renderFrame;
        }

        @Override public boolean mouseClicked(double mouseX, double mouseY, int button) {
            // Only rows drawn in the list's latest frame accept clicks.
            return renderedFrame == rows.renderFrame && super.mouseClicked(mouseX, mouseY, button);
        }
        @NotNull @Override public List<? extends GuiEventListener> children() { return List.of(select); }
        @NotNull @Override public List<? extends NarratableEntry> narratables() {
            return List.of(select);
        }
    }
}
