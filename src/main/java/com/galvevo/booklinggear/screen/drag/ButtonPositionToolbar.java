/*
 * Builds two columns of editor controls beside a preview and keeps them in step with it. init lays
 * out the offset fields, the read-only absolute fields and the reset button to the right of the
 * preview, then the selector buttons to its left, placing each widget from the preview's current
 * edges. Data flows both ways: updateOffsetsFromPreview writes the preview's numbers into the
 * fields, and the apply methods parse the fields back and push changed offsets into the preview.
 * The updatingOffsetFields flag is shared by these methods so that a write in one direction is
 * never echoed back. The screen forwards mouse, key and render calls here, and renderLabels draws
 * each caption from the widget's final position.
 */
package com.galvevo.booklinggear.screen.drag;

import com.galvevo.booklinggear.api.button.ButtonPositionConfigBuilder;
import com.galvevo.booklinggear.util.button.EnumButton;
import com.galvevo.booklinggear.util.button.MenuButtons;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Owns the position editor's side-tool UI.
 *
 * <p><b>Right column ({@link #addRightColumnTools}).</b>
 * Offset + absolute-position fields and the reset button.
 *
 * <p><b>Left column ({@link #addSideToolbar}) — preview selectors.</b> The current-screen context
 * selector, the snap-grid selector, the shader-glow toggle and the overlay-guides toggle.
 *
 * Holds the editable widget references, keeps the offset fields synced with the live preview, and
 * parses them back into the preview. It doesn't own the preview state (see
 * {@link ButtonPositionPreview}).
 */
@OnlyIn(Dist.CLIENT)
public class ButtonPositionToolbar {

    /**
     * ARGB value; the leading FF makes labels fully opaque.
     */
    private static final int LABEL_COLOR = 0xFFE0E0E0;
    private static final int LABEL_TOP_GAP = 3;
    /**
     * Must equal the local selectorGap in addSideToolbar (both 2), or the left-column labels drawn
     * by renderLabels will not sit where the layout left room for them.
     */
    private static final int LABEL_BOTTOM_GAP = 2;
    /**
     * Gap above each right-column label, added after the preview inset or after the previous
     * field's bottom edge.
     */
    private static final int RIGHT_LABEL_TOP_GAP = 4;
    /**
     * Shared by the layout in addRightColumnTools and by renderLabels, so the label drawn above a
     * field lands in the space reserved for it.
     */
    private static final int RIGHT_LABEL_BOTTOM_GAP = 3;

    private final ButtonPositionScreen parent;
    private final ButtonPositionPreview preview;

    private EditBox offsetXField;
    private EditBox offsetYField;
    private EditBox absoluteXField;
    private EditBox absoluteYField;
    /**
     * True only while updateOffsetsFromPreview is writing the fields. The apply methods and
     * updateOffsetsFromPreview itself return early while it is set, so programmatic writes are not
     * read back as user edits.
     */
    private boolean updatingOffsetFields;
    private Button resetButton;

    /**
     * The four selector fields stay null until addSideToolbar builds them, and they remain null
     * when the left margin is too narrow. Every use checks for null first.
     */
    private EnumButton<ButtonPositionConfigBuilder> screenSelector;
    private EnumButton<ButtonPositionPreview.GridMode> gridSelector;
    private EnumButton<Boolean> shaderToggleButton;
    private EnumButton<Boolean> guidesToggleButton;

    /**
     * Fails at construction on a null collaborator rather than later inside a layout or input
     * call.
     */
    public ButtonPositionToolbar(ButtonPositionScreen parent, ButtonPositionPreview preview) {
        this.parent = Objects.requireNonNull(parent, "parent");
        this.preview = Objects.requireNonNull(preview, "preview");
    }

    /**
     * The right column is built first, then the left. Both read the preview's current edges, so
     * widgets are placed against whatever layout the preview holds when this runs.
     */
    public void init() {
        addRightColumnTools();
        addSideToolbar();
    }

    /**
     * Pulls the offset / absolute-position fields from the live preview button(s), or empties
     * and disables them when nothing is being shown. Guarded against re-entry because writing a
     * field fires its change handler.
     */
    public void updateOffsetsFromPreview() {
        if (updatingOffsetFields) {
            return;
        }
        // Keep the context selector in step with whatever the preview opened on.
        if (screenSelector != null && screenSelector.getValue() != preview.currentOption()) {
            screenSelector.setValue(preview.currentOption());
        }
        // The screen selector is not among the controls disabled below, so the user can still
        // switch context while nothing is shown.
        boolean available = preview.hasActivePreviewButton();
        updateControlAvailability(available);

        // The flag is set before any field is written, so change handlers that call back into the
        // apply methods return at once. The finally block clears it on the early return as well.
        updatingOffsetFields = true;
        try {
            if (!available) {
                if (offsetXField != null) offsetXField.setValue("");
                if (offsetYField != null) offsetYField.setValue("");
                if (absoluteXField != null) absoluteXField.setValue("");
                if (absoluteYField != null) absoluteYField.setValue("");
                return;
            }
            int absX = preview.getCurrentAbsX();
            int absY = preview.getCurrentAbsY();
            int offsetX = preview.getCurrentOffsetX();
            int offsetY = preview.getCurrentOffsetY();
            // Values are written as plain decimal strings, so an offset of -12 becomes "-12".
            if (offsetXField != null) offsetXField.setValue(Integer.toString(offsetX));
            if (offsetYField != null) offsetYField.setValue(Integer.toString(offsetY));
            if (absoluteXField != null) absoluteXField.setValue(Integer.toString(absX));
            if (absoluteYField != null) absoluteYField.setValue(Integer.toString(absY));
        } finally {
            updatingOffsetFields = false;
        }
    }

    /**
     * The absolute fields are always made non-editable, and availability only greys them through
     * active. The offset fields become editable only while a preview button exists.
     */
    private void updateControlAvailability(boolean available) {
        if (offsetXField != null) {
            offsetXField.active = available;
            offsetXField.setEditable(available);
        }
        if (offsetYField != null) {
            offsetYField.active = available;
            offsetYField.setEditable(available);
        }
        if (absoluteXField != null) {
            absoluteXField.active = available;
            absoluteXField.setEditable(false);
        }
        if (absoluteYField != null) {
            absoluteYField.active = available;
            absoluteYField.setEditable(false);
        }
        if (resetButton != null) {
            resetButton.active = available;
        }
        if (gridSelector != null) {
            gridSelector.active = available;
        }
        if (shaderToggleButton != null) {
            shaderToggleButton.active = available;
        }
        if (guidesToggleButton != null) {
            guidesToggleButton.active = available;
        }
    }

    /**
     * A field that is blank or not a number keeps its current value. With current offsets (10, 4)
     * and fields "15" and "abc", the preview receives (15, 4). If both values are unchanged,
     * nothing is sent.
     */
    public void applyOffsetsFromFields() {
        if (updatingOffsetFields || !preview.hasActivePreviewButton()) {
            return;
        }

        int currentOffsetX = preview.getCurrentOffsetX();
        int currentOffsetY = preview.getCurrentOffsetY();
        int offX = parseOffsetField(offsetXField, currentOffsetX);
        int offY = parseOffsetField(offsetYField, currentOffsetY);
        if (offX == currentOffsetX && offY == currentOffsetY) {
            return;
        }

        preview.applyOffsetsFromFields(offX, offY);
    }

    /**
     * Runs the same check as applyOffsetsFromFields. The screen selector calls it before switching
     * options, so offsets that were typed but not committed with Enter are stored for the option
     * being left.
     */
    public void applyChangedOffsetsBeforeResize() {
        if (updatingOffsetFields || !preview.hasActivePreviewButton()) {
            return;
        }
        int currentOffsetX = preview.getCurrentOffsetX();
        int currentOffsetY = preview.getCurrentOffsetY();
        int offX = parseOffsetField(offsetXField, currentOffsetX);
        int offY = parseOffsetField(offsetYField, currentOffsetY);
        if (offX == currentOffsetX && offY == currentOffsetY) {
            return;
        }
        preview.applyOffsetsFromFields(offX, offY);
    }

    /**
     * Returns the fallback for a missing box, for text that is blank after trimming, or for text
     * Integer.parseInt rejects, such as "1.5" or a lone "-". A sign such as "+7" or "-7" is
     * accepted.
     */
    private int parseOffsetField(EditBox box, int fallback) {
        if (box == null) {
            return fallback;
        }
        String text = box.getValue().trim();
        if (text.isEmpty()) {
            return fallback;
        }
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    private void addRightColumnTools() {
        Font font = parent.getFont();
        if (font == null) {
            return;
        }

        // Sized and centered in the area past the preview's right edge.
        final int marginX = 8;
        int zoneLeft = preview.getPreviewRight();
        int zoneRight = parent.getWidth();
        // The margin is taken from both sides. For example, with previewRight 300 and a screen
        // width of 420, availableWidth is 420 - 300 - 16 = 104. The column is then 80 wide and x =
        // 300 + 8 + (104 - 80) / 2 = 320.
        int availableWidth = Math.max(0, zoneRight - zoneLeft - marginX * 2);
        // If there is no room, no right-column widget is built and the fields stay at their
        // previous values, which may be null.
        if (availableWidth <= 0) {
            return;
        }
        int colWidth = Math.min(80, availableWidth);
        int x = zoneLeft + marginX + (availableWidth - colWidth) / 2;

        int labelHeight = font.lineHeight;
        final int fieldHeight = 20;

        int resetButtonHeight = 20;
        int previewInset = 4;
        int y = preview.getPreviewTop() + previewInset;
        // Each field's top is the label's top plus the gap, the font's line height and the bottom
        // gap. With a lineHeight of 9, the first field sits at previewTop + 4 + 4 + 9 + 3 =
        // previewTop + 20.
        int fieldTop = y + RIGHT_LABEL_TOP_GAP + labelHeight + RIGHT_LABEL_BOTTOM_GAP;
        offsetXField = new EditBox(font, x, fieldTop, colWidth, fieldHeight, Component.translatable("booklinggear.editor.offset_x"));
        // Seven characters fit values from -999999 to 9999999, well within int range for
        // parseOffsetField.
        offsetXField.setMaxLength(7);
        parent.addToolbarWidget(offsetXField);

        y = fieldTop + fieldHeight + RIGHT_LABEL_TOP_GAP;
        fieldTop = y + labelHeight + RIGHT_LABEL_BOTTOM_GAP;
        offsetYField = new EditBox(font, x, fieldTop, colWidth, fieldHeight, Component.translatable("booklinggear.editor.offset_y"));
        offsetYField.setMaxLength(7);
        parent.addToolbarWidget(offsetYField);

        y = fieldTop + fieldHeight + RIGHT_LABEL_TOP_GAP;
        fieldTop = y + labelHeight + RIGHT_LABEL_BOTTOM_GAP;
        absoluteXField = new EditBox(font, x, fieldTop, colWidth, fieldHeight, Component.translatable("booklinggear.editor.absolute_x"));
        absoluteXField.setMaxLength(7);
        // The field is display-only; its text is set to opaque white while it cannot be edited.
        absoluteXField.setEditable(false);
        absoluteXField.setTextColorUneditable(0xFFFFFFFF);
        parent.addToolbarWidget(absoluteXField);

        y = fieldTop + fieldHeight + RIGHT_LABEL_TOP_GAP;
        fieldTop = y + labelHeight + RIGHT_LABEL_BOTTOM_GAP;
        absoluteYField = new EditBox(font, x, fieldTop, colWidth, fieldHeight, Component.translatable("booklinggear.editor.absolute_y"));
        absoluteYField.setMaxLength(7);
        absoluteYField.setEditable(false);
        absoluteYField.setTextColorUneditable(0xFFFFFFFF);
        parent.addToolbarWidget(absoluteYField);

        int resetButtonTop = fieldTop + fieldHeight + 8;
        // A reset does not pass through the fields, so the callback refreshes them from the
        // preview straight after resetting.
        resetButton = MenuButtons.resetText(b -> {
            preview.resetOffsetsForCurrent();
            updateOffsetsFromPreview();
        })
                .pos(x, resetButtonTop)
                .size(colWidth, resetButtonHeight)
                .build();
        parent.addToolbarWidget(resetButton);
    }

    /**
     * Preview-selector column on the left of the preview. Sized and centered there like
     * {@link #addRightColumnTools}: contained within the left margin, with room for the screen
     * selector plus the grid, shader-glow and guides toggles.
     */
    private void addSideToolbar() {
        Font font = parent.getFont();
        if (font == null) {
            return;
        }
        int buttonHeight = 20;
        int editorGap = 3;
        int labelHeight = font.lineHeight;

        // The references are cleared before any early return, so a narrow margin or a single
        // option leaves nulls from this build rather than stale widgets.
        screenSelector = null;
        gridSelector = null;
        shaderToggleButton = null;
        guidesToggleButton = null;

        final int marginX = 8;
        int leftZoneWidth = preview.getPreviewLeft();
        // The left zone starts at x 0. For example, with previewLeft 120, availableWidth is 104,
        // buttonWidth is 80 and x = 8 + 12 = 20.
        int availableWidth = Math.max(0, leftZoneWidth - marginX * 2);
        if (availableWidth <= 0) {
            return;
        }
        int buttonWidth = Math.min(80, availableWidth);
        int x = marginX + (availableWidth - buttonWidth) / 2;

        // Current-screen context selector — hidden when there is only one option.
        boolean hasContextSelector = preview.getOptions().size() > 1;

        int previewInset = 4;
        int labelGap = 3;
        int selectorGap = 2;
        // y is the top of the next label.
        int y = preview.getPreviewTop() + previewInset + labelGap;
        if (hasContextSelector) {
            int selectorTop = y + labelHeight + selectorGap;
            screenSelector = new EnumButton<>(preview.getOptions(), preview.currentOption(),
                    opt -> {
                        int idx = preview.getOptions().indexOf(opt);
                        // The label uses a 1-based index, so the second of three options reads as
                        // 2 of 3. An option not found in the list is shown as 1.
                        int index = idx >= 0 ? idx + 1 : 1;
                        int total = preview.getOptions().size();
                        return Component.translatable("booklinggear.editor.screen.index", preview.optionDisplayName(opt), index, total);
                    },
                    value -> {
                        // Uncommitted typed offsets must be applied while the old option is still
                        // current; after selectPreviewOption they would be lost.
                        applyChangedOffsetsBeforeResize();
                        parent.selectPreviewOption(value);
                    })
                    .bounds(x, selectorTop, buttonWidth, buttonHeight)
                    .narrationName(Component.translatable("booklinggear.editor.screen"));
            parent.addToolbarWidget(screenSelector);
            y = selectorTop + buttonHeight + editorGap;
        }
        int gridTop = y + labelHeight + selectorGap;
        gridSelector = new EnumButton<>(Arrays.asList(ButtonPositionPreview.GridMode.values()),
                preview.getGridMode(),
                ButtonPositionPreview.GridMode::label,
                value -> {
                    // The new grid mode is applied first, and the preview is then snapped to that
                    // grid at once.
                    preview.setGridMode(value);
                    preview.snapPreviewToGrid();
                })
                .bounds(x, gridTop, buttonWidth, buttonHeight)
                .narrationName(Component.translatable("booklinggear.editor.grid"));
        parent.addToolbarWidget(gridSelector);
        y = gridTop + buttonHeight + editorGap;

        int shaderTop = y + labelHeight + selectorGap;
        // The option order is true, then false, and each value is labelled on or off through
        // translation keys.
        shaderToggleButton = new EnumButton<>(List.of(true, false),
                preview.isShaderGlowEnabled(),
                value -> Component.translatable(value ? "booklinggear.gui.on" : "booklinggear.gui.off"),
                preview::setShaderGlowEnabled)
                .bounds(x, shaderTop, buttonWidth, buttonHeight)
                .narrationName(Component.translatable("booklinggear.editor.glow"));
        parent.addToolbarWidget(shaderToggleButton);
        y = shaderTop + buttonHeight + editorGap;

        // Overlay guides toggle.
        int guidesTop = y + labelHeight + selectorGap;
        guidesToggleButton = new EnumButton<>(List.of(true, false),
                preview.isOverlayGuidesEnabled(),
                value -> Component.translatable(value ? "booklinggear.gui.on" : "booklinggear.gui.off"),
                preview::setOverlayGuidesEnabled)
                .bounds(x, guidesTop, buttonWidth, buttonHeight)
                .narrationName(Component.translatable("booklinggear.editor.guide"));
        parent.addToolbarWidget(guidesToggleButton);
    }

    public boolean handleMouseClicked(double mouseX, double mouseY, int button) {
        // With no preview button active, clicks are reported as unhandled so the screen can route
        // them elsewhere.
        if (!preview.hasActivePreviewButton()) {
            return false;
        }
        // The read-only absolute fields are included too. The first field that reports the click
        // wins and becomes the screen's focused widget.
        for (EditBox field : new EditBox[]{offsetXField, offsetYField, absoluteXField, absoluteYField}) {
            if (field != null && field.mouseClicked(mouseX, mouseY, button)) {
                // The clicked field takes the editor's focus, so typed characters and Enter reach it.
                parent.setFocused(field);
                return true;
            }
        }
        return false;
    }

    public boolean handleKeyPressed(int keyCode, int scanCode, int modifiers) {
        if (!preview.hasActivePreviewButton()) {
            return false;
        }
        boolean handled = false;
        // Both offset fields receive every key, and handled becomes true if either of them reports
        // the key.
        if (offsetXField != null) {
            handled = offsetXField.keyPressed(keyCode, scanCode, modifiers);
        }
        if (offsetYField != null && offsetYField.keyPressed(keyCode, scanCode, modifiers)) {
            handled = true;
        }
        boolean offsetFieldFocused = (offsetXField != null && offsetXField.isFocused())
                || (offsetYField != null && offsetYField.isFocused());
        // While an offset field is focused, every key is reported as handled, so the screen does
        // not act on keys meant for the field.
        if (offsetFieldFocused) {
            // Enter / keypad Enter commits the typed offsets.
            if (keyCode == 257 || keyCode == 335) {
                applyOffsetsFromFields();
                return true;
            }
            return true;
        }
        return handled;
    }

    /**
     * Each caption is positioned from its widget's current position. The right column uses the
     * fields' own messages, and the left column uses translated keys matching the buttons'
     * narration names.
     */
    public void renderLabels(GuiGraphics guiGraphics) {
        Font font = parent.getFont();
        if (font == null) {
            return;
        }

        // Right-column labels (offset + absolute fields) sit slightly further above their
        // fields than the left-column selector labels.
        if (offsetXField != null) {
            drawLabelAbove(guiGraphics, font, offsetXField.getMessage(), offsetXField.getX(), offsetXField.getY(), RIGHT_LABEL_BOTTOM_GAP);
        }
        if (offsetYField != null) {
            drawLabelAbove(guiGraphics, font, offsetYField.getMessage(), offsetYField.getX(), offsetYField.getY(), RIGHT_LABEL_BOTTOM_GAP);
        }
        if (absoluteXField != null) {
            drawLabelAbove(guiGraphics, font, absoluteXField.getMessage(), absoluteXField.getX(), absoluteXField.getY(), RIGHT_LABEL_BOTTOM_GAP);
        }
        if (absoluteYField != null) {
            drawLabelAbove(guiGraphics, font, absoluteYField.getMessage(), absoluteYField.getX(), absoluteYField.getY(), RIGHT_LABEL_BOTTOM_GAP);
        }
        if (screenSelector != null) {
            drawLabelAbove(guiGraphics, font, Component.translatable("booklinggear.editor.screen"), screenSelector.getX(), screenSelector.getY(), LABEL_BOTTOM_GAP);
        }
        if (gridSelector != null) {
            drawLabelAbove(guiGraphics, font, Component.translatable("booklinggear.editor.grid"), gridSelector.getX(), gridSelector.getY(), LABEL_BOTTOM_GAP);
        }
        if (shaderToggleButton != null) {
            drawLabelAbove(guiGraphics, font, Component.translatable("booklinggear.editor.glow"), shaderToggleButton.getX(), shaderToggleButton.getY(), LABEL_BOTTOM_GAP);
        }
        if (guidesToggleButton != null) {
            drawLabelAbove(guiGraphics, font, Component.translatable("booklinggear.editor.guide"), guidesToggleButton.getX(), guidesToggleButton.getY(), LABEL_BOTTOM_GAP);
        }
    }

    private void drawLabelAbove(GuiGraphics guiGraphics, Font font, Component text, int widgetX, int widgetY, int bottomGap) {
        if (text == null || text.getString().isEmpty()) {
            return;
        }
        int lx = widgetX;
        // The label's top sits one line height plus the gap above the widget. With widgetY 100, a
        // lineHeight of 9 and a gap of 3, ly = 88, and the label is left-aligned with the widget.
        int ly = widgetY - font.lineHeight - bottomGap;
        guiGraphics.drawString(font, text, lx, ly, LABEL_COLOR);
    }

}
