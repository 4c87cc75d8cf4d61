/*
 * Builds and drives one config row in the config list: a label, an optional value widget, an
 * optional Edit button for list or hex-colour values, and a reset-to-default button. The
 * constructor caches the default, picks the Edit button from the committed value's type and sets
 * the initial default styling. Each render refreshes that styling, lays the widgets out from the
 * right edge, draws the label and any colour swatch, and queues tooltips. Clicks are routed in a
 * fixed order: reset button, label link, value widget, Edit button. Rows without a widget read and
 * write their draft through the parent screen's shared currentValues map, keyed by fullPath().
 */
package com.galvevo.booklinggear.screen.config;

import com.galvevo.booklinggear.screen.config.color.ColorUtil;
import com.galvevo.booklinggear.util.button.BooleanButton;
import com.galvevo.booklinggear.util.button.EnumButton;
import com.galvevo.booklinggear.util.button.MenuButtons;
import com.galvevo.booklinggear.util.screen.LinkConfirmationScreen;
import com.galvevo.booklinggear.util.text.CommentText;
import com.galvevo.booklinggear.util.text.TextUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.jetbrains.annotations.NotNull;

/**
 * A single config-value row: label, an optional value widget, an optional Edit button (lists and colours), and a
 * reset-to-default button.
 */
@OnlyIn(Dist.CLIENT)
public final class ValueEntry extends ConfigOptionList.ConfigEntry {

    /** Every EditBox created for any config screen. */
    @Deprecated
    public static final List<EditBox> EDIT_BOXES = Collections.synchronizedList(new ArrayList<>());

    private final String label;
    private final ModConfigSpec.ConfigValue<?> configValue;
    private final AbstractWidget valueWidget;
    private final String comment;
    private final List<String> urls;
    private final Button editButton;
    private final Button resetButton;
    private final ConfigScreen parentScreen;
    /** The config default, cached once at construction; lists are copied. */
    private final Object defaultValue;
    /**
     * Used both as the reset button's narration and as its hover tooltip.
     */
    private static final Component RESET_DEFAULT = Component.translatable("booklinggear.config.reset_default");

    // Layout geometry cached at render time so clicks can hit-test the label.
    private int cachedXPos;
    private int cachedYPos;
    private int cachedRowHeight;
    /**
     * Width of the abbreviated label as last drawn, so label clicks only hit visible text; it
     * stays 0 until the first render, which makes inLabel false.
     */
    private int cachedLabelWidth;

    /**
     * Pixels of indent per depth level; also used once more as a fixed gap in the label width
     * budget.
     */
    private static final int INDENT = 10;
    /**
     * Space kept free right of the label: the Edit button starts 129 px from the row's right edge.
     * For example, rowWidth 300 at depth 1 leaves 300 - 10 - 10 - 129 = 151 px for the label, or
     * 126 with a swatch.
     */
    private static final int RIGHT_RESERVED = 129;

    public ValueEntry(final String label, final ModConfigSpec.ConfigValue<?> configValue,
                      final AbstractWidget valueWidget, final int depth, final String comment,
                      final ConfigScreen parentScreen) {
        super(depth);
        this.label = label;
        this.configValue = configValue;
        this.valueWidget = valueWidget;
        this.comment = comment;
        this.parentScreen = parentScreen;
        Object defaults = configValue.getDefault();
        // The cached default is a separate list from the one getDefault returned, so changes to
        // that returned list do not alter what reset restores.
        this.defaultValue = defaults instanceof List<?> list ? new ArrayList<>(list) : defaults;

        this.resetButton = MenuButtons.reset(b -> resetToDefault())
                .createNarration(s -> RESET_DEFAULT.copy())
                .bounds(0, 0, 20, 20).build();

        this.urls = CommentText.extractLinks(comment);

        // Chosen from the committed value at construction; the list test comes first, and the
        // unchecked cast assumes the list holds strings.
        if (configValue.get() instanceof List<?>) {
            @SuppressWarnings("unchecked")
            ModConfigSpec.ConfigValue<List<String>> listConfig = (ModConfigSpec.ConfigValue<List<String>>) configValue;
            this.editButton = MenuButtons.edit(b -> parentScreen.openListEditScreen(label, fullPath(), listConfig))
                    .bounds(0, 0, 100, 20).build();
        } else if (configValue.get() instanceof String s && ColorUtil.isHexColor(s)) {
            this.editButton = MenuButtons.builder(Component.translatable("booklinggear.config.edit_color"),
                    b -> parentScreen.openColorEditScreen(label, fullPath(), s))
                    .bounds(0, 0, 100, 20).build();
        } else {
            this.editButton = null;
        }

        // Registers the box in the shared static list; this class only adds to it.
        if (valueWidget instanceof EditBox editBox) {
            EDIT_BOXES.add(editBox);
        }
        // Sets the reset button's active state and the widget tint before the first frame.
        refreshDefaultAppearance();
    }

    /** The row's current draft value, read from its widget, or from {@code currentValues} for rows without one. */
    private Object draftValue() {
        // The first matching widget type wins, so BooleanButton is tested before the more general
        // Checkbox.
        if (valueWidget instanceof BooleanButton checkbox) return checkbox.selected();
        if (valueWidget instanceof Checkbox checkbox) return checkbox.selected();
        if (valueWidget instanceof EditBox editBox) return editBox.getValue();
        if (valueWidget instanceof EnumButton<?> cycle) return cycle.getValue();
        // A colour row's draft lives in currentValues when edited, else the committed value.
        return parentScreen.currentValues.getOrDefault(fullPath(), configValue.get());
    }

    private boolean isDefaultValue() {
        return ConfigScreen.matchesDefaultValue(defaultValue, draftValue());
    }

    private void resetToDefault() {
        // Each reset hands currentValues a fresh copy, so edits to the draft list can never change
        // the cached default.
        Object restored = defaultValue instanceof List<?> list ? new ArrayList<>(list) : defaultValue;
        // The draft map is updated before the widgets, so draftValue() already reports the default
        // for widget-less rows.
        parentScreen.currentValues.put(fullPath(), restored);

        if (valueWidget instanceof BooleanButton checkbox) {
            // Toggled through onPress, and only when the state differs; the cast assumes the
            // default is a Boolean.
            if (checkbox.selected() != (Boolean) restored) checkbox.onPress();
        } else if (valueWidget instanceof Checkbox checkbox) {
            if (checkbox.selected() != (Boolean) restored) checkbox.onPress();
        } else if (valueWidget instanceof EditBox editBox) {
            editBox.setValue(String.valueOf(restored));
            // Moving both the cursor and the highlight to 0 shows the start of the text with
            // nothing selected.
            editBox.setCursorPosition(0);
            editBox.setHighlightPos(0);
        } else if (valueWidget instanceof EnumButton cycle) {
            cycle.setValue(restored);
        } else if (editButton != null && restored instanceof String hex && ColorUtil.isHexColor(hex)) {
            editButton.setMessage(Component.translatable("booklinggear.config.edit_color"));
        }
        refreshDefaultAppearance();
    }

    /** Keeps the reset button dim and non-interactable at default, and tints the value widget text.
     * Runs every frame, since value widgets can change outside {@link #resetToDefault()}. */
    private void refreshDefaultAppearance() {
        boolean atDefault = isDefaultValue();
        // An inactive button ignores clicks, so reset is only clickable when the draft differs
        // from the default.
        resetButton.active = !atDefault;
        int color = atDefault ? 0x8FC9E8 : 0xFFFFFF;
        if (valueWidget instanceof EditBox editBox) {
            // Edit boxes use light blue at default and light grey otherwise; other widgets get
            // light blue or white via the color computed above.
            editBox.setTextColor(atDefault ? 0x8FC9E8 : 0xE0E0E0);
        } else if (valueWidget instanceof BooleanButton checkbox) {
            checkbox.setDefaultValue(atDefault);
        } else if (valueWidget != null) {
            setValueColor(valueWidget, color);
        }
    }

    /** Avoids re-copying the whole component tree every frame when the colour hasn't changed. */
    private static void setValueColor(AbstractWidget widget, int color) {
        TextColor current = widget.getMessage().getStyle().getColor();
        // A message with no colour yet is always rewritten once; after that, copies only happen
        // when the colour flips.
        if (current == null || current.getValue() != color) {
            widget.setMessage(widget.getMessage().copy().withStyle(style -> style.withColor(color)));
        }
    }

    public String comment() { return comment; }
    public String displayName() { return label; }
    public ModConfigSpec.ConfigValue<?> configValue() { return configValue; }
    public AbstractWidget widget() { return valueWidget; }

    public String fullPath() {
        // Path segments joined with dots, e.g. ["client", "scale"] becomes "client.scale"; this is
        // the key into currentValues.
        return String.join(".", configValue.getPath());
    }

    /** Sets the Edit button's label to the given text. */
    public void updateEditButtonLabel(String text) {
        // Does nothing on rows without an Edit button.
        if (editButton != null) editButton.setMessage(Component.literal(text));
    }

    /** Blurs and deselects this row's EditBox before a screen transition. */
    void prepareForTransition() {
        if (valueWidget instanceof EditBox editBox) {
            editBox.setFocused(false);
            // Collapsing the highlight onto the cursor clears any selection.
            editBox.setHighlightPos(editBox.getCursorPosition());
        }
    }

    @Override
    public void render(@NotNull GuiGraphics guiGraphics, int rowIndex, int yPos, int xPos,
                       int rowWidth, int rowHeight, int mouseX, int mouseY, boolean hovered,
                       float partialTicks) {
        float progress = renderAlpha();
        // Invisible rows return before updating the cached geometry, so hit-tests keep using the
        // last drawn position.
        if (progress <= 0.001f) return;
        // The smoothed Y is cached rather than yPos so label hit-tests match where the row was
        // actually drawn.
        int adjustedY = smoothedY(yPos);
        int rowX = xPos;
        cachedXPos = rowX;
        cachedYPos = adjustedY;
        cachedRowHeight = rowHeight;

        refreshDefaultAppearance();

        Font font = Minecraft.getInstance().font;
        // 25 px is the 20 px swatch plus a 5 px gap. This test checks the default's type, while
        // the swatch drawing below checks the current value.
        int swatchSpace = editButton != null && valueWidget == null && defaultValue instanceof String hex
                && ColorUtil.isHexColor(hex) ? 25 : 0;
        // Clamped to 0 so very narrow or deeply nested rows never pass a negative width to
        // abbreviate.
        int maxLabelWidth = Math.max(0, rowWidth - depth * INDENT - INDENT - RIGHT_RESERVED - swatchSpace);
        String display = TextUtil.abbreviate(font, label, maxLabelWidth);
        cachedLabelWidth = font.width(display);
        int labelX = rowX + depth * INDENT + 5;
        int labelY = adjustedY + (rowHeight - font.lineHeight) / 2;
        // Reads the screen currently shown, not parentScreen, so a different screen on top
        // disables tooltips.
        boolean tipsOn = Minecraft.getInstance().screen instanceof ConfigScreen cs
                && cs.isTooltipEnabled();
        boolean overLabel = in(mouseX, mouseY, labelX, labelY, font.width(display), font.lineHeight);
        // White normally; pale yellow when tooltips are on and the label (the only hoverable) is hot.
        int baseRGB = tipsOn && overLabel ? 0xFFFFA0 : 0xFFFFFF;
        int argb = alphaColor(baseRGB, progress);
        guiGraphics.drawString(font, display, labelX, labelY, argb, false);

        if (editButton != null && valueWidget == null && configValue.get() instanceof String s
                && ColorUtil.isHexColor(s)) {
            drawColourSwatch(guiGraphics, rowX, rowWidth, adjustedY, rowHeight, s, progress);
        }

        if (valueWidget != null) {
            // Anchor the value widget to the left of the reset button.
            valueWidget.setX(rowX + rowWidth - 29 - valueWidget.getWidth());
            valueWidget.setY(adjustedY + (rowHeight - valueWidget.getHeight()) / 2);
            renderWidget(valueWidget, guiGraphics, mouseX, mouseY, partialTicks, progress);
        }
        if (editButton != null) {
            // Spans -129 to -29 at width 100, the same slot a value widget uses.
            editButton.setX(rowX + rowWidth - 129);
            editButton.setY(adjustedY + (rowHeight - editButton.getHeight()) / 2);
            renderWidget(editButton, guiGraphics, mouseX, mouseY, partialTicks, progress);
        }
        resetButton.setX(rowX + rowWidth - 25);
        resetButton.setY(adjustedY + (rowHeight - resetButton.getHeight()) / 2);
        renderWidget(resetButton, guiGraphics, mouseX, mouseY, partialTicks, progress);

        // The reset button's tooltip wins; the comment tooltip attaches to the label only.
        if (tipsOn && resetButton.isMouseOver(mouseX, mouseY)) {
            // Only one tooltip is queued per frame; the reset tooltip takes precedence.
            parentScreen.queueTooltip(List.of(RESET_DEFAULT), mouseX, mouseY, false);
        } else if (tipsOn && overLabel) {
            queueTooltip(mouseX, mouseY);
        }
    }

    private void drawColourSwatch(GuiGraphics guiGraphics, int rowX, int rowWidth, int adjustedY, int rowHeight,
                                  String hex, float progress) {
        // Read from currentValues so an edit's swatch follows the draft immediately.
        String drawHex = hex;
        if (Minecraft.getInstance().screen instanceof ConfigScreen scr) {
            Object v = scr.currentValues.get(fullPath());
            if (v instanceof String s && ColorUtil.isHexColor(s)) drawHex = s;
        }
        int swatchSize = 20;
        // Placed just left of the reserved area, e.g. 300 - 129 - 20 - 5 = 146 px from rowX.
        int swatchX = rowX + rowWidth - RIGHT_RESERVED - swatchSize - 5;
        int swatchY = adjustedY + (rowHeight - swatchSize) / 2;
        // Alpha is stripped so alphaColor can apply the row's fade alpha instead.
        int rgb = ColorUtil.hexToARGB(drawHex) & 0xFFFFFF;
        int fillColor = alphaColor(rgb, progress);
        int edge = alphaColor(0xFFFFFF, progress);
        ColorUtil.renderSwatch(guiGraphics, swatchX, swatchY, swatchSize, fillColor, edge);
    }

    private void queueTooltip(int mouseX, int mouseY) {
        List<Component> lines = CommentText.toTooltipComponents(comment);
        if (Minecraft.getInstance().screen instanceof ConfigScreen cs) {
            cs.queueTooltip(lines, mouseX, mouseY, false);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // The reset button is checked first. Refreshing just before the click brings its active
        // flag up to date with the current draft.
        if (resetButton.isMouseOver(mouseX, mouseY)) {
            refreshDefaultAppearance();
            return resetButton.mouseClicked(mouseX, mouseY, button);
        }
        // A label click opens only the first link in the comment, and only while tooltips are on,
        // after a yes/no confirmation.
        if (inLabel((int) mouseX, (int) mouseY) && !urls.isEmpty()
                && Minecraft.getInstance().screen instanceof ConfigScreen cs
                && cs.isTooltipEnabled()) {
            String url = urls.get(0);
            Component message = Component.translatable("booklinggear.gui.open_link",
                    Component.literal(url).withStyle(s -> s.withColor(ChatFormatting.BLUE).withUnderlined(true)));
            Minecraft.getInstance().setScreen(new LinkConfirmationScreen(
                    confirmed -> {
                        if (confirmed) CommentText.openUrl(url);
                        // Whether confirmed or not, the config screen captured above is reopened.
                        Minecraft.getInstance().setScreen(cs);
                    },
                    Component.translatable("booklinggear.gui.link_confirmation"), message,
                    Component.translatable("booklinggear.gui.yes"),
                    Component.translatable("booklinggear.gui.no")));
            return true;
        }
        if (valueWidget != null && valueWidget.isMouseOver(mouseX, mouseY)) {
            if (valueWidget instanceof EditBox clicked) {
                // Edit boxes only react to the left button; any other button falls through to the
                // list as unhandled.
                if (button != 0) return false;
                boolean result = clicked.mouseClicked(mouseX, mouseY, button);
                // Lets the screen track which box has focus once the click has been accepted.
                if (result && Minecraft.getInstance().screen instanceof ConfigScreen cs) cs.focusEditBox(clicked);
                return result;
            }
            return valueWidget.mouseClicked(mouseX, mouseY, button);
        }
        if (editButton != null && editButton.isMouseOver(mouseX, mouseY)) {
            return editButton.mouseClicked(mouseX, mouseY, button);
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    private boolean inLabel(int mouseX, int mouseY) {
        Font font = Minecraft.getInstance().font;
        // Mirrors the label position math in render, using the cached geometry from the last drawn
        // frame.
        int labelX = cachedXPos + depth * INDENT + 5;
        int labelY = cachedYPos + (cachedRowHeight - font.lineHeight) / 2;
        return in(mouseX, mouseY, labelX, labelY, cachedLabelWidth, font.lineHeight);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // A focused widget's answer is returned as-is, even false, without falling back to the
        // superclass.
        if (valueWidget != null && valueWidget.isFocused()) {
            return valueWidget.keyPressed(keyCode, scanCode, modifiers);
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    private static boolean in(double mouseX, double mouseY, int x, int y, int width, int height) {
        // Bounds are half-open: the left and top edges are inside, the right and bottom edges are
        // not.
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }
}
