/*
 * Shows a yes/no confirmation whose wrapped message is clipped to a viewport between the header
 * and footer and can be scrolled by wheel or keys. init wraps the text to the current width and
 * re-clamps the scroll offset. Wheel and key handlers change messageScroll only through
 * scrollMessage, which keeps it within zero and the overflow height. render reads that offset to
 * place the text and size a scrollbar. The buttons report true or false to the inherited callback.
 */
package com.galvevo.booklinggear.util.screen;

import com.galvevo.booklinggear.util.button.MenuButtons;
import com.galvevo.booklinggear.util.screen.background.Background;
import com.galvevo.booklinggear.util.title.AnimatedScreenTitle;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.MultiLineLabel;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.NotNull;

/**
 * Replacement for Minecraft's {@link ConfirmScreen} with a scrollable message body.
 */
@OnlyIn(Dist.CLIENT)
public final class LinkConfirmationScreen extends ConfirmScreen {
    /**
     * Header and footer heights match the bands that render passes to Background.body, so the
     * message viewport sits between them.
     */
    private static final int CONTENT_TOP = 32;
    private static final int FOOTER_HEIGHT = 32;
    private static final int MESSAGE_PADDING = 12;
    private static final int LINE_SPACING = 12;
    private final Component message;
    private final AnimatedScreenTitle animatedTitle;
    /**
     * Non-null placeholder until init wraps the real text.
     */
    private MultiLineLabel messageLines = MultiLineLabel.EMPTY;
    private int messageWidth;
    /**
     * Pixel offset of the text, kept in 0..maxMessageScroll(); it survives a re-init, which clamps
     * it again.
     */
    private int messageScroll;

    /** Creates the link confirmation with the same callback contract as the vanilla dialog. */
    public LinkConfirmationScreen(final BooleanConsumer callback,
                                  final Component title,
                                  final Component message,
                                  final Component yesButton,
                                  final Component noButton) {
        super(callback, title, message, yesButton, noButton);
        this.message = message;
        this.animatedTitle = new AnimatedScreenTitle(title.getString(), 12);
    }

    /** Keeps the centered message inside the generated screen panel. */
    @Override
    protected void init() {
        super.init();
        // Example: width 400 gives min(560, 348) = 348; width 40 gives -12, raised to 1.
        this.messageWidth = Math.max(1, Math.min(560, this.width - 52));
        this.messageLines = MultiLineLabel.create(this.font, this.message, this.messageWidth);
        // A resize changes both the wrapping and the viewport, so an old offset may now exceed the
        // new maximum.
        scrollMessage(this.messageScroll);
    }

    /** Places the yes and no buttons on the shared bottom action row. */
    @Override
    protected void addButtons(final int unusedY) {
        // Example: width 400 gives 185, capped to 150; width 100 gives 35, raised to 40.
        final int buttonWidth = Math.min(150, Math.max(40, (this.width - 30) / 2));
        // The vanilla y is ignored in favour of the bottom-anchored row: height 240 gives 240 - 20
        // - 6 = 214.
        final int y = MenuLayout.buttonY(this.height);
        addExitButton(MenuButtons.builder(this.yesButton, button -> this.callback.accept(true))
                .bounds(this.width / 2 - buttonWidth - 5, y, buttonWidth, 20)
                .build());
        addExitButton(MenuButtons.builder(this.noButton, button -> this.callback.accept(false))
                .bounds(this.width / 2 + 5, y, buttonWidth, 20)
                .build());
    }

    /** Returns the first y pixel available to the clipped message body. */
    private int messageTop() {
        return CONTENT_TOP + MESSAGE_PADDING;
    }

    /** Returns the first y pixel below the clipped message body. */
    private int messageBottom() {
        // Keeps at least one pixel of viewport: height 240 gives 196, but height 50 gives 6,
        // raised to 45.
        return Math.max(messageTop() + 1, this.height - FOOTER_HEIGHT - MESSAGE_PADDING);
    }

    /** Measures the wrapped message independently of the current scroll offset. */
    private int messageHeight() {
        // Line count times spacing, minus the gap after the last line; with lineHeight 9, three
        // lines give 36 - 3 = 33. An empty label gives 0.
        return Math.max(0, this.messageLines.getLineCount() * LINE_SPACING - (LINE_SPACING - this.font.lineHeight));
    }

    /** Returns the largest scroll offset available in the clipped viewport. */
    private int maxMessageScroll() {
        // Example: viewport 196 - 44 = 152 and a 200-pixel message allow 48 pixels of scroll.
        return Math.max(0, messageHeight() - (messageBottom() - messageTop()));
    }

    /** Scrolls one absolute offset after bounding it to available text. */
    private void scrollMessage(final int position) {
        this.messageScroll = Mth.clamp(position, 0, maxMessageScroll());
    }

    /** Provides local wheel scrolling before delegating to shared screen behavior. */
    @Override
    public boolean mouseScrolled(final double mouseX,
                                 final double mouseY,
                                 final double scrollX,
                                 final double delta) {
        // Only consumed when the text overflows and the cursor is vertically inside the viewport;
        // horizontal position is not checked.
        if (maxMessageScroll() > 0 && mouseY >= messageTop() && mouseY < messageBottom()) {
            // A positive delta scrolls toward the top; one notch of 1.0 moves 24 pixels, two
            // lines.
            scrollMessage(this.messageScroll - (int) Math.round(delta * LINE_SPACING * 2.0));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, delta);
    }

    /** Supports predictable keyboard movement through long link messages. */
    @Override
    public boolean keyPressed(final int keyCode, final int scanCode, final int modifiers) {
        if (maxMessageScroll() > 0) {
            // A page is the viewport less one line, so one line stays in view: viewport 152 gives
            // 140.
            final int page = Math.max(LINE_SPACING, messageBottom() - messageTop() - LINE_SPACING);
            switch (keyCode) {
                // These four codes move up a page, down a page, to the start and to the end.
                case 266 -> scrollMessage(this.messageScroll - page);
                case 267 -> scrollMessage(this.messageScroll + page);
                case 268 -> scrollMessage(0);
                case 269 -> scrollMessage(maxMessageScroll());
                // Other keys fall through to the vanilla handling; a short message passes every
                // key through below.
                default -> { return super.keyPressed(keyCode, scanCode, modifiers); }
            }
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /** Renders the confirmation with the shared background, title and a scrollbar for long messages. */
    @Override
    public void render(@NotNull GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        Background.dirt(this, graphics);
        Background.body(graphics, this.width, this.height, CONTENT_TOP, FOOTER_HEIGHT);
        this.animatedTitle.render(graphics, this.font, this.width);
        final int left = (this.width - this.messageWidth) / 2;
        final int top = messageTop();
        final int bottom = messageBottom();
        final int viewportHeight = bottom - top;
        final int maxScroll = maxMessageScroll();
        // Overflowing text is shifted up by the offset; shorter text is centred: viewport 152 and
        // message 33 start at top + 59.
        final int textY = maxScroll > 0
            ? top - this.messageScroll
            : top + (viewportHeight - messageHeight()) / 2;
        // Clips the text to the viewport, one pixel wider on each side.
        graphics.enableScissor(left - 1, top, left + this.messageWidth + 1, bottom);
        this.messageLines.renderCentered(graphics, this.width / 2, textY, LINE_SPACING, MenuColors.TEXT);
        // Disabled before the scrollbar and buttons so they are not clipped.
        graphics.disableScissor();
        if (maxScroll > 0) {
            final int scrollbarX = left + this.messageWidth + 7;
            // Thumb is proportional, at least one line and at most the viewport: 152 * 152 / 200 =
            // 115.
            final int thumbHeight = Math.min(
                viewportHeight,
                Math.max(LINE_SPACING, viewportHeight * viewportHeight / messageHeight()));
            // Long math keeps the product from overflowing; scroll 48 of 48 puts the thumb at top
            // + 37, the end of the track.
            final int thumbY = top + (int) ((long) this.messageScroll * (viewportHeight - thumbHeight) / maxScroll);
            graphics.fill(scrollbarX, top, scrollbarX + 3, bottom, 0x80000000);
            graphics.fill(scrollbarX, thumbY, scrollbarX + 3, thumbY + thumbHeight, 0xFF94A1AE);
        }
        // Buttons are drawn here, after the message, because this method does not call the
        // superclass render.
        for (final Renderable renderable : this.renderables) {
            renderable.render(graphics, mouseX, mouseY, partialTicks);
        }
    }
}
