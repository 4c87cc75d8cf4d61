/*
 * Single-line text widgets for the configuration screens. TextField turns carriage returns,
 * newlines and tabs in inserted text into spaces. While it is unfocused, it resets the cursor and
 * highlight to 0 on setValue and before every render, so the start of the text stays visible.
 * Inherited adds an inherited-or-explicit state: the constructor, the responder valueChanged and
 * inherit() decide the state, updateAppearance recolours the field and sets its tooltip, and
 * onEdit receives "" for inherited or the explicit text otherwise. Programmatic changes go through
 * setDisplayedValueSilently so that the responder does not report them as edits.
 */
package com.galvevo.booklinggear.util.text;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.NotNull;

/**
 * Single-line EditBox that turns inserted line breaks and tabs into spaces and
 * shows the start of its text while unfocused, with an inherited-value variant.
 */
@OnlyIn(Dist.CLIENT)
public class TextField extends EditBox {

    public TextField(Font font, int x, int y, int width, int height, Component label) {
        super(font, x, y, width, height, label);
    }

    @Override
    public void setValue(@NotNull String value) {
        super.setValue(value);
        if (!this.isFocused()) showTextStart(this);
    }

    @Override
    public void insertText(@NotNull String input) {
        // Each character is swapped one for one, so pasted multi-line text stays on one line and
        // keeps its length.
        super.insertText(input.replace('\r', ' ').replace('\n', ' ').replace('\t', ' '));
    }

    @Override
    public void renderWidget(@NotNull GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        if (!this.isFocused()) showTextStart(this);
        super.renderWidget(graphics, mouseX, mouseY, partialTicks);
    }

    /** Ensures the beginning of the stored text is visible while the field is not focused. */
    public static void showTextStart(EditBox box) {
        // Resetting both ends clears any selection; moving only the cursor would leave a
        // highlighted range.
        box.setCursorPosition(0);
        box.setHighlightPos(0);
    }

    /**
     * A text editor whose blank state represents inheritance from another
     * value. Typing the same numeric value, such as {@code 0.1} for
     * {@code .10}, is normalised back to the inherited state instead of becoming
     * a redundant explicit override.
     */
    @OnlyIn(Dist.CLIENT)
    public static final class Inherited extends TextField {
        /**
         * Text and uneditable-text colours used while the value is inherited; updateAppearance
         * switches back to the explicit colours otherwise.
         */
        private static final int INHERITED_TEXT = 0x83B7CD;
        private static final int INHERITED_GHOST = 0x7099AD;

        private final Font inheritedFont;
        private final String inheritedValue;
        private final Component inheritanceDescription;
        private final Tooltip inheritanceTooltip;
        private final BooleanSupplier commentsEnabled;
        private final Consumer<String> onEdit;

        private boolean inherited;
        /**
         * True only inside setDisplayedValueSilently, so that the responder ignores the change it
         * causes.
         */
        private boolean suppressEdits;
        /**
         * Set by insertText while typed or pasted text replaces a highlighted selection.
         */
        private boolean replacingSelection;
        /**
         * The last value the responder saw or that was set silently; comparing against it
         * separates real changes from repeated callbacks.
         */
        private String observedValue;

        public Inherited(Font font, Component label, String explicitValue, String inheritedValue,
                         Component inheritanceTooltip, BooleanSupplier commentsEnabled, Consumer<String> onEdit) {
            super(font, 0, 0, 100, 20, label);
            this.inheritedFont = font;
            // A null inherited value is treated as the empty string.
            this.inheritedValue = inheritedValue == null ? "" : inheritedValue;
            this.inheritanceDescription = inheritanceTooltip.copy();
            this.inheritanceTooltip = Tooltip.create(inheritanceDescription);
            this.commentsEnabled = commentsEnabled;
            this.onEdit = onEdit;

            String explicit = explicitValue == null ? "" : explicitValue;
            // An explicit value counts as inherited when it is blank or numerically equal. For
            // example, explicit "0.10" with inherited ".1" passes sameNumber, so the field starts
            // inherited and shows ".1".
            this.inherited = explicit.isBlank() || TextUtil.sameNumber(explicit, this.inheritedValue);

            // Raises the length limit so that long values are not truncated by the default limit.
            setMaxLength(Short.MAX_VALUE);
            // The value is set before the responder is installed, so the initial value never
            // reaches onEdit.
            super.setValue(inherited ? this.inheritedValue : explicit);
            this.observedValue = getValue();
            super.setResponder(this::valueChanged);
            updateAppearance();
        }

        public boolean isInherited() {
            return inherited;
        }

        public void inherit() {
            inherited = true;
            setDisplayedValueSilently(inheritedValue);
            updateAppearance();
            // The state and the display change silently first, so onEdit receives exactly one ""
            // for this call.
            onEdit.accept("");
        }

        private void valueChanged(String ignored) {
            if (suppressEdits) return;

            String value = getValue();
            // The responder can fire without the text changing; only a real change, or a replaced
            // selection, is handled further.
            boolean changed = !value.equals(observedValue);
            boolean replacement = replacingSelection;
            replacingSelection = false;
            observedValue = value;
            if (!changed && !replacement) return;

            // Applies the same rule as the constructor: with inherited ".10", typing "0.1" makes
            // the field inherited and reports "".
            inherited = value.isBlank() || TextUtil.sameNumber(value, inheritedValue);
            updateAppearance();
            onEdit.accept(inherited ? "" : value);
        }

        private void setDisplayedValueSilently(String value) {
            suppressEdits = true;
            try {
                super.setValue(value);
                observedValue = getValue();
            } finally {
                suppressEdits = false;
            }
        }

        private void updateAppearance() {
            setTextColor(inherited ? INHERITED_TEXT : 0xE0E0E0);
            setTextColorUneditable(inherited ? INHERITED_GHOST : 0x707070);
            updateInheritanceTooltip();
        }

        private void updateInheritanceTooltip() {
            // The hover description is only shown while comments are enabled.
            setTooltip(inherited && commentsEnabled.getAsBoolean() ? inheritanceTooltip : null);
        }

        /**
         * Marks insertions that replace highlighted text so the responder treats them as edits even when the resulting value is unchanged.
         */
        @Override
        public void insertText(@NotNull String input) {
            boolean previousReplacement = replacingSelection;
            // Replacing selected "5" with "5" leaves the value unchanged, but this flag still
            // makes valueChanged re-evaluate the state and call onEdit.
            replacingSelection = !input.isEmpty() && !getHighlighted().isEmpty();
            try {
                super.insertText(input);
            } finally {
                // Restores the previous flag instead of false, so a nested insertion does not
                // clear an outer mark.
                replacingSelection = previousReplacement;
            }
        }

        @Override
        public void setFocused(boolean focused) {
            super.setFocused(focused);
            // A field cleared and then left is already inherited, because blank counts as
            // inherited; the inherited text is put back without reporting an edit.
            if (!isFocused() && inherited && getValue().isBlank()) {
                setDisplayedValueSilently(inheritedValue);
            }
        }

        @Override
        public void renderWidget(@NotNull GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
            // The tooltip is re-evaluated every frame, so toggling comments takes effect without
            // another edit.
            updateInheritanceTooltip();
            super.renderWidget(graphics, mouseX, mouseY, partialTicks);
            if (!isVisible() || !inherited) return;

            int left = getX();
            int top = getY();
            int right = left + getWidth();
            int bottom = top + getHeight();

            // A translucent wash and underline mark the field as inheriting its value.
            graphics.fillGradient(left, top, right, bottom, 0x283C7294, 0x0C253F5A);
            graphics.fill(left, bottom - 1, right, bottom, 0x786BB3D0);

            if (getValue().isBlank()) {
                // The ghost text is cut to the inner width, and Math.max keeps a negative inner
                // width from reaching plainSubstrByWidth.
                String ghost = inheritedFont.plainSubstrByWidth(inheritedValue, Math.max(0, getInnerWidth()));
                // (getHeight() - 8) / 2 centres an 8-pixel line vertically; for a height of 20 the
                // text is drawn at top + 6.
                graphics.drawString(inheritedFont, ghost,
                        left + 4,
                        top + (getHeight() - 8) / 2,
                        INHERITED_GHOST,
                        false);
            }
        }

        /** Narrates the inherited value followed by the inheritance description. */
        @Override
        protected @NotNull MutableComponent createNarrationMessage() {
            // An explicit value uses the standard narration; only the inherited state adds the
            // description.
            if (!inherited) return super.createNarrationMessage();
            return Component.translatable("gui.narrate.editBox", getMessage(), inheritedValue)
                    .append(". ")
                    .append(inheritanceDescription);
        }
    }
}
