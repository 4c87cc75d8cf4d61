package com.galvevo.booklinggear.screen.list;

import com.galvevo.booklinggear.screen.config.ConfigScreen;
import com.galvevo.booklinggear.screen.config.visibility.animation.AnimatedEntry;
import com.galvevo.booklinggear.util.button.MenuButtons;
import com.galvevo.booklinggear.util.screen.MenuLayout;
import com.galvevo.booklinggear.util.screen.background.Background;
import com.galvevo.booklinggear.util.scroll.ScrollSlider;
import com.galvevo.booklinggear.util.text.CommentText;
import com.galvevo.booklinggear.util.title.AnimatedScreenTitle;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.NotNull;

/**
 * Standalone screen for editing a list-valued config option.
 *
 * <p>The screen displays one {@link EntryList.Entry text row} per config value. Rows can be added, removed with a
 * collapse animation, edited inline, and saved back to the parent config screen. Saving filters rows queued for
 * removal and entries whose trimmed value is empty, then calls
 * {@link ConfigScreen#onListEdits(String, List)} on the parent screen.</p>
 */
@OnlyIn(Dist.CLIENT)
public final class ListEditScreen extends Screen {

    /** Shared button height for the add/save/cancel buttons. */
    private static final int BUTTON_HEIGHT = 20;

    /** Parent config screen receiving the edited list after the user saves. */
    private final ConfigScreen parentScreen;

    /** Config path reported back to the parent screen on save. */
    private final String fullPath;

    /** Mutable backing values that seed {@link #entryList} and are regenerated on resize. */
    private final List<String> valueList;

    /** Optional comment displayed as an info button when present. */
    private final String comment;

    /** Scrollable editor rows. Deleted rows animate out before save or tick-cleanup removes them. */
    private EntryList entryList;

    /**
     * Created only on the first init, so re-initialising on resize keeps the same title instance.
     */
    private AnimatedScreenTitle animatedTitle;

    /**
     * Creates an editor for one list-valued config option.
     *
     * @param parentScreen parent config screen that owns pending list edits
     * @param name user-facing option name shown in the screen title
     * @param fullPath config path used when saved values are reported back to the parent screen
     * @param valueList initial list values copied into editable rows
     * @param comment optional tooltip shown by the top-right info button; {@code null} or blank hides it
     */
    public ListEditScreen(ConfigScreen parentScreen, String name, String fullPath, List<String> valueList, String comment) {
        super(Component.translatable("booklinggear.list.edit", name));
        this.parentScreen = parentScreen;
        this.fullPath = fullPath;
        // Copied because resize clears and refills this list.
        this.valueList = new ArrayList<>(valueList);
        this.comment = comment;
    }

    @Override
    protected void init() {
        if (animatedTitle == null) animatedTitle = new AnimatedScreenTitle(title.getString(), 12);

        // Leave room for two footer button rows below the list.
        int listTop = 32;
        // Leave room for two footer button rows below the list.
        int listBottom = this.height - MenuLayout.footerHeight(2);
        this.entryList = new EntryList(this.minecraft, this.width, this.height, listTop, listBottom, 24);

        // Scrollbar widget for the list; the list itself handles row input.
        this.addRenderableWidget(ScrollSlider.attach(entryList).widget());
        this.addWidget(entryList);

        for (String v : valueList) {
            entryList.addEntryInstant(new EntryList.Entry(entryList, v));
        }

        if (comment != null && !comment.isBlank()) {
            int buttonSize = 20;
            int buttonMargin = 10;
            // Right-aligned with a 10 px margin. Width 400 gives X 370.
            int infoButtonX = this.width - buttonSize - buttonMargin;
            int infoButtonY = animatedTitle.centeredControlY(this.font, buttonSize);
            // The comment is converted to text components by CommentText for the info button.
            Button infoButton = MenuButtons.info(CommentText.toTooltipComponents(comment))
                    .pos(infoButtonX, infoButtonY)
                    .size(buttonSize, buttonSize)
                    .build();
            this.addRenderableWidget(infoButton);
        }

        // Footer buttons are positioned from the current screen height through MenuLayout.
        int buttonWidth = 100;
        int buttonGap = 10;
        int centerX = this.width / 2;

        // Add appends a blank animated row; Save reports the list to the parent screen; Cancel discards the edits
        this.addRenderableWidget(MenuButtons.builder(Component.translatable("booklinggear.list.add"),
                b -> entryList.addEntryAnimated(new EntryList.Entry(entryList, "")))
                .pos(centerX - buttonWidth / 2, MenuLayout.buttonY(this.height, 1))
                .size(buttonWidth, BUTTON_HEIGHT)
                .build());
        this.addRenderableWidget(MenuButtons.save(b -> saveAndClose())
                .pos(centerX - buttonWidth - buttonGap / 2, MenuLayout.buttonY(this.height))
                .size(buttonWidth, BUTTON_HEIGHT)
                .build());
        // Cancel returns to the parent without calling onListEdits, so edits are discarded.
        this.addRenderableWidget(MenuButtons.cancel(b -> this.minecraft.setScreen(parentScreen))
                .pos(centerX + buttonGap / 2, MenuLayout.buttonY(this.height))
                .size(buttonWidth, BUTTON_HEIGHT)
                .build());
    }

    /**
     * Converts visible, non-empty editor rows into the parent screen's edit-map format and returns to the config screen.
     */
    private void saveAndClose() {
        List<String> newList = entryList.children().stream()
                .filter(AnimatedEntry::isTargetVisible)
                .map(EntryList.Entry::getValue)
                .filter(value -> !value.isEmpty())
                .toList();
        parentScreen.onListEdits(fullPath, newList);
        // Throws if the screen has no Minecraft instance.
        Objects.requireNonNull(minecraft).setScreen(parentScreen);
    }

    /**
     * Disables the default background; {@link #render(GuiGraphics, int, int, float)} draws the dirt background first.
     */
    @Override
    public void renderBackground(@NotNull GuiGraphics guiGraphics, int mouseX, int mouseY, float a) {
    }

    /**
     * Renders animations/list contents, then clears focus of text boxes that scrolling moved out of view.
     */
    @Override
    public void render(@NotNull GuiGraphics guiGraphics, int mouseX, int mouseY, float a) {
        Background.dirt(this, guiGraphics);
        // Finished rows are removed before drawing, so they are never drawn in the pass after
        // their collapse ends.
        entryList.tickAnimations();
        entryList.render(guiGraphics, mouseX, mouseY, a);
        animatedTitle.render(guiGraphics, font, width);

        // Drawn after the list, so the slider and buttons appear on top of it.
        super.render(guiGraphics, mouseX, mouseY, a);

        // Runs after render because the in-content checks depend on the frame stamps set while
        // drawing.
        clearClippedFocus();
    }

    @Override
    public void resize(@NotNull Minecraft mc, int width, int height) {
        double scrollPercentage = entryList == null || entryList.getMaxScroll() <= 0
                ? 0.0
                : entryList.getScrollAmount() / entryList.getMaxScroll();
        // Snapshot live animated rows before width/height changes regenerate EntryList; deleting rows are excluded here.
        List<String> liveValues = Objects.requireNonNull(entryList).children().stream()
                .filter(AnimatedEntry::isTargetVisible)
                .map(EntryList.Entry::getValue)
                .toList();
        // init reseeds rows from valueList. Unlike save, blank values are kept here.
        this.valueList.clear();
        this.valueList.addAll(liveValues);
        super.resize(mc, width, height);
        if (entryList != null && entryList.getMaxScroll() > 0) {
            // Restores the same proportional position against the new maximum scroll.
            entryList.setScrollAmount(scrollPercentage * entryList.getMaxScroll());
        }
    }

    /**
     * Preserves vanilla widget focus outside the list, but routes focus to row text boxes only when the box is visible.
     *
     * <p>Clicking the already-focused text box must leave focus alone so vanilla can update the text cursor/selection.</p>
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        clearClippedFocus();

        // A left click that lands on no in-content text box unfocuses every row box and the
        // screen.
        boolean preservingTextBoxFocus = button == 0 && entryList.isMouseOverTextBox(mouseX, mouseY);
        if (button == 0 && !preservingTextBoxFocus) {
            entryList.children().forEach(entry -> entry.getTextBox().setFocused(false));
            this.setFocused(null);
        }

        boolean handled = entryList.mouseClicked(mouseX, mouseY, button);
        if (!handled) {
            handled = super.mouseClicked(mouseX, mouseY, button);
        }

        // Re-points screen focus at the box that is still focused, since the click handlers above
        // can change screen focus.
        if (preservingTextBoxFocus) {
            for (EntryList.Entry entry : entryList.children()) {
                if (entry.getTextBox().isFocused() && entryList.isTextBoxInContent(entry.getTextBox())) {
                    this.setFocused(entry.getTextBox());
                    break;
                }
            }
        }

        clearClippedFocus();
        return handled;
    }

    /**
     * Removes keyboard/mouse focus from editor widgets that have scrolled outside the list content viewport.
     */
    private void clearClippedFocus() {
        if (entryList == null) return;

        // The list's children are all Entry rows; the result is null when nothing is focused.
        EntryList.Entry hoveredEntry = (EntryList.Entry) entryList.getFocused();
        if (hoveredEntry != null && !entryList.isTextBoxInContent(hoveredEntry.getTextBox())) {
            hoveredEntry.getTextBox().setFocused(false);
            entryList.setFocused(null);
            entryList.setDragging(false);
        }

        // Only boxes that belong to the list are affected; other EditBoxes keep focus.
        if (this.getFocused() instanceof EditBox box
                && entryList.entryForEditBox(box) != null
                && !entryList.isTextBoxInContent(box)) {
            box.setFocused(false);
            this.setFocused(null);
            this.setDragging(false);
        }
    }

    /**
     * Routes keys to vanilla widgets first, then list scrolling, then clears focus of clipped text fields.
     */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int mods) {
        clearClippedFocus();
        if (super.keyPressed(keyCode, scanCode, mods)) return true;
        // Unhandled keys fall through to list scrolling in steps of 24, one row height. Other keys
        // return false.
        if (!ScrollSlider.handleKeyScroll(entryList, keyCode, mods, 24)) return false;
        // Keyboard scrolling can move the focused box out of view.
        clearClippedFocus();
        return true;
    }

    @Override
    public boolean charTyped(char ch, int mods) {
        clearClippedFocus();
        return super.charTyped(ch, mods);
    }

    /**
     * Continues an EditBox text drag only while the same box still has list focus and its pointer is still over the viewport.
     */
    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        clearClippedFocus();
        if (this.getFocused() instanceof EditBox box && entryList.entryForEditBox(box) != null) {
            // While a row box is being dragged, the drag is dropped once the pointer leaves the
            // viewport.
            if (!entryList.isWithinViewport(mouseX, mouseY)) return false;
            return super.mouseDragged(entryList.textBoxMouseX(box, mouseX), entryList.textBoxMouseY(box, mouseY), button, dragX, dragY);
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    /**
     * Delivers the release to the dragged widget when the pointer is no longer over it, translating coordinates for
     * list text boxes.
     */
    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        GuiEventListener focused = this.getFocused();
        // The target is captured before super.mouseReleased runs, because that call can change
        // dragging and focus.
        boolean hadDragTarget = button == 0 && this.isDragging() && focused != null;
        boolean hoveringDragTarget = hadDragTarget && this.getChildAt(mouseX, mouseY).orElse(null) == focused;
        boolean handled = super.mouseReleased(mouseX, mouseY, button);
        if (hadDragTarget && !hoveringDragTarget) {
            double releaseX = mouseX;
            double releaseY = mouseY;
            if (focused instanceof EditBox box && entryList.entryForEditBox(box) != null) {
                releaseX = entryList.textBoxMouseX(box, mouseX);
                releaseY = entryList.textBoxMouseY(box, mouseY);
            }
            // focused.mouseReleased is evaluated first, so the dragged widget always gets the
            // release even when super already handled it.
            handled = focused.mouseReleased(releaseX, releaseY, button) || handled;
        }
        return handled;
    }
}
