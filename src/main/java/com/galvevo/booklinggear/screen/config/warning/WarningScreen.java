/*
 * Shows one or more warnings as pages, one message per page, with Save and Cancel buttons centered
 * below the text. Prev and next arrows appear only when there are several pages. The constructor
 * filters the messages. init wraps each message to 80% of the screen width, rebuilds the buttons
 * and computes the layout. The layout depends on the current page's line count, so it is
 * recomputed on every page change. Save runs onConfirm, and both Cancel and onClose run onCancel.
 * None of these methods switches screens itself, so that is left to the callbacks.
 */
package com.galvevo.booklinggear.screen.config.warning;

import com.galvevo.booklinggear.util.button.MenuButtons;
import com.galvevo.booklinggear.util.screen.background.ScreenBlur;
import com.galvevo.booklinggear.util.title.AnimatedScreenTitle;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.NotNull;

/**
 * A user warning/alert when trying to change a config which is marked as warning.
 */
@OnlyIn(Dist.CLIENT)
public final class WarningScreen extends Screen {

    /**
     * Shared by the button builders and the vertical layout math, so the two stay in step.
     */
    private static final int BUTTON_HEIGHT = 20;

    private final Runnable onConfirm;
    private final Runnable onCancel;
    private final ScreenBlur background = new ScreenBlur();

    // model
    private final List<Component> warnings = new ArrayList<>();

    // state
    private final List<List<FormattedCharSequence>> pages = new ArrayList<>();
    /**
     * Kept across repeated init calls, such as after a resize, and clamped there so it always
     * indexes a valid page.
     */
    private int currentPage;

    // layout widgets
    private Button btnPrev, btnNext, btnSave, btnCancel;

    // layout metrics (absolute)
    private int titleY;
    private int textStartY;
    private int buttonsY;
    
    /**
     * Created only when null, so the same title object is reused across repeated init calls.
     */
    private AnimatedScreenTitle glintTitle;

    public WarningScreen(List<Component> messages, Runnable onConfirm, Runnable onCancel) {
        super(Component.translatable("booklinggear.warning.title"));
        this.onConfirm = onConfirm;
        this.onCancel = onCancel;

        if (messages != null) {
            // The LinkedHashSet removes duplicate messages by equals while keeping first-seen
            // order. Null or blank messages are then skipped.
            for (Component c : new LinkedHashSet<>(messages)) {
                if (c != null && !c.getString().isBlank()) {
                    warnings.add(c);
                }
            }
        }
        // Guarantees at least one page, so an empty or all-blank input still shows the generic
        // confirm text.
        if (warnings.isEmpty()) {
            warnings.add(Component.translatable("booklinggear.warning.confirm")); // fallback
        }
    }

    @Override
    protected void init() {
        super.init();

        // Build pages
        pages.clear();
        // For example, a width of 400 wraps lines at 320 pixels.
        final int wrapWidth = (int)(this.width * 0.8f);
        for (Component c : warnings) {
            // Each index in pages matches the same index in warnings, which is why page bounds are
            // checked against warnings.size().
            pages.add(this.font.split(c, wrapWidth));
        }

        // Clamp page
        if (warnings.isEmpty()) {
            currentPage = 0;
        } else {
            // For example, a stored page 5 with 3 warnings is clamped to 2.
            currentPage = Math.max(0, Math.min(currentPage, warnings.size() - 1));
        }

        // Buttons (positions are set in recalcLayout)
        btnPrev = MenuButtons.builder(Component.literal("<"), b -> changePage(-1))
                                .pos(0, 0).size(20, BUTTON_HEIGHT).build();
        btnNext = MenuButtons.builder(Component.literal(">"), b -> changePage(+1))
                                .pos(0, 0).size(20, BUTTON_HEIGHT).build();
        // Save only runs the confirm callback, so closing or replacing the screen is up to that
        // callback.
        btnSave = MenuButtons.save(b -> onConfirm.run())
                                 .pos(0, 0).size(80, BUTTON_HEIGHT).build();
        btnCancel = MenuButtons.cancel(b -> onCancel.run())
                                   .pos(0, 0).size(80, BUTTON_HEIGHT).build();

        addRenderableWidget(btnPrev);
        addRenderableWidget(btnNext);
        addRenderableWidget(btnSave);
        addRenderableWidget(btnCancel);

        if (this.glintTitle == null) {
            this.glintTitle = new AnimatedScreenTitle(this.title.getString());
        }

        // Must run after the buttons are created, because positionButtons sets their positions and
        // visibility.
        recalcLayout();
    }

    private void changePage(int delta) {
        final int n = currentPage + delta;
        // Out-of-range moves are ignored, for example delta -1 on page 0, so the page and layout
        // stay unchanged.
        if (n < 0 || n >= warnings.size()) return;
        currentPage = n;
        recalcLayout();
    }

    // region layout
    private void recalcLayout() {
        // Layout constants
        final int titleHeight = 9;
        final int gapAfterTitle = 10;
        final int gapBeforeButtons = 20;

        // For example, 3 wrapped lines at a font lineHeight of 9 give textHeight 27. That makes
        // the total 9 + 10 + 27 + 20 + 20 = 86.
        final int textHeight = pages.isEmpty() ? 0 : pages.get(currentPage).size() * this.font.lineHeight;
        final int totalContentHeight = titleHeight + gapAfterTitle + textHeight + gapBeforeButtons + BUTTON_HEIGHT;

        // Vertical positions (centered while keeping gaps)
        this.titleY = Math.max(10, (this.height - totalContentHeight) / 2);
        this.textStartY = this.titleY + titleHeight + gapAfterTitle;
        this.buttonsY = this.textStartY + textHeight + gapBeforeButtons;

        positionButtons();
    }

    private void positionButtons() {
        final int arrowW = 20, spacing = 10;
        final int saveW = 80, cancelW = 80;

        // The arrows show only when there is more than one page, and each arrow is disabled at its
        // end of the range.
        final boolean hasMultiple = warnings.size() > 1;

        btnPrev.visible = hasMultiple;
        btnNext.visible = hasMultiple;
        btnPrev.active  = currentPage > 0;
        btnNext.active  = currentPage < warnings.size() - 1;

        // Calculate total width of the button row
        int totalWidth = (hasMultiple ? arrowW + spacing : 0) // prev button and space before Save, if multiple pages
                + saveW + spacing + cancelW // space for Save and Cancel buttons and space inbetween
                + (hasMultiple ? spacing + arrowW : 0); // space after Cancel button and Next, if multiple pages

        // Calculate start X so the row is centered
        int rowStartX = (this.width - totalWidth) / 2;
        // With several pages the row is 20 + 10 + 80 + 10 + 80 + 10 + 20 = 230 wide. On a width of
        // 400 this places Prev at 85, Save at 115, Cancel at 205 and Next at 295. With one page
        // the row is 170 wide, so Save starts at 115.
        int currentX = rowStartX;

        if (hasMultiple) {
            btnPrev.setX(currentX);
            btnPrev.setY(buttonsY);
            currentX += arrowW + spacing;
        }

        btnSave.setX(currentX);
        btnSave.setY(buttonsY);
        currentX += saveW + spacing;

        btnCancel.setX(currentX);
        btnCancel.setY(buttonsY);
        currentX += cancelW + spacing;

        if (hasMultiple) {
            btnNext.setX(currentX);
            btnNext.setY(buttonsY);
        }
    }
    // endregion layout

    // region rendering
    @Override
    public void renderBackground(@NotNull GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
        // empty on purpose
    }

    @Override
    public void render(@NotNull GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
        // The blur is drawn first, then the widgets, then the title and page text on top.
        this.background.render(guiGraphics, partialTicks);
        super.render(guiGraphics, mouseX, mouseY, partialTicks);

        // Title (animated)
        glintTitle.render(guiGraphics, this.font, this.width);

        // Message text (current page, wrapped)
        if (!pages.isEmpty()) {
            final int color = 0xFFFFFF;
            int y = textStartY;
            for (FormattedCharSequence line : pages.get(currentPage)) {
                final int lineWidth = this.font.width(line);
                // Each wrapped line is centered on its own width rather than on the widest line.
                final int lineX = (this.width - lineWidth) / 2;
                // The final false turns off the drop shadow for the message text.
                guiGraphics.drawString(this.font, line, lineX, y, color, false);
                y += this.font.lineHeight;
            }
        }
    }
    // endregion rendering

    @Override
    public void onClose() {
        // Closing, for example with Escape, counts as cancelling, just like the Cancel button.
        onCancel.run();
    }

    @Override
    public void removed() {
        // Closes the blur when the screen is taken off display, before the superclass cleanup.
        this.background.close();
        super.removed();
    }
}
