/*
 * A config-list row that draws a shortened label and, at its right edge, an edit button. The
 * constructor turns the given option (a legacy one through current()) into the list of registered,
 * active API options sharing its group, and it fixes that list for the row's lifetime. A button
 * click picks a start index from the parent screen's context id, stops if that option is inactive,
 * and otherwise refreshes the parent's value snapshot and then opens the editor session over the
 * list. render places the label and button every frame, fades both with the row alpha, and queues
 * a tooltip while tooltips are enabled and the mouse is over the label.
 */
package com.galvevo.booklinggear.screen.drag;

import com.galvevo.booklinggear.screen.config.ConfigOptionList;
import com.galvevo.booklinggear.screen.config.ConfigScreen;
import com.galvevo.booklinggear.util.button.MenuButtons;
import com.galvevo.booklinggear.util.text.CommentText;
import com.galvevo.booklinggear.util.text.TextUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.NotNull;

/**
 * A config-menu row labelled {@code label}, hosting an "Edit Position" button that opens a
 * {@link ButtonEditorSession} over the option's group.
 */
@OnlyIn(Dist.CLIENT)
public final class ButtonPositionEntry extends ConfigOptionList.ConfigEntry {

    private static final int INDENT = 10;
    /**
     * The 100-pixel button width plus a 5-pixel right margin.
     */
    private static final int RIGHT_RESERVED = 105;
    private static final int BUTTON_WIDTH = 100;
    private static final int BUTTON_HEIGHT = 20;
    private static final int LABEL_LEFT_PADDING = 5;
    private static final int LABEL_COLOR_NORMAL = 0xFFE0E0E0;
    private static final int LABEL_COLOR_HOVER = 0xFFFFA0;

    private static final Component POSITION_COMMENT =
            Component.translatable("booklinggear.editor.position.tooltip");

    private final String label;

    /**
     * Resolved once at construction; later group or active-state changes do not affect this row.
     */
    private final List<com.galvevo.booklinggear.api.button.ButtonPositionConfigBuilder> options;

    private final Button editButton;

    /** Adapter for the legacy option type. */
    @Deprecated
    public ButtonPositionEntry(String label, ButtonPositionConfigBuilder option,
                               int depth,
                               ConfigScreen parentScreen) {
        this(label, Objects.requireNonNull(option, "option").current(), depth, parentScreen);
    }

    public ButtonPositionEntry(String label,
                               com.galvevo.booklinggear.api.button.ButtonPositionConfigBuilder option,
                               int depth,
                               ConfigScreen parentScreen) {
        super(depth);
        this.label = Objects.requireNonNull(label, "label");

        Objects.requireNonNull(option, "option");
        Objects.requireNonNull(parentScreen, "parentScreen");

        this.options = resolveGroup(option);

        this.editButton = MenuButtons.builder(
                Component.translatable("booklinggear.editor.edit_position"),
                        b -> {
                    // Start at the screen's context option, or the first one if it isn't in this group.
                    int initialIndex = contextOptionIndex(parentScreen.buttonPositionContextId());
                    var initial = options.get(initialIndex);
                    // An inactive start option ends the click; the session does not fall back to
                    // another option.
                    if (!initial.activePredicate().isActive()) return;

                    parentScreen.refreshCurrentValuesSnapshot();

                    ButtonEditorSession.open(parentScreen, options, initialIndex,
                            Component.literal(this.label));
                }).bounds(0, 0, BUTTON_WIDTH, BUTTON_HEIGHT).build();
    }

    /**
     * Resolves {@code contextOptionId} against the row's {@link #options} list.
     */
    private int contextOptionIndex(String contextOptionId) {
        // A null id or one not in this group gives 0. With options [a, b, c], "b" gives 1 and "z"
        // gives 0.
        if (contextOptionId == null) return 0;
        for (int i = 0; i < options.size(); i++) {
            if (contextOptionId.equals(options.get(i).id())) return i;
        }
        return 0;
    }

    /**
     * Resolves {@code option} into the active registered options sharing its group key.
     */
    private static List<com.galvevo.booklinggear.api.button.ButtonPositionConfigBuilder> resolveGroup(
            com.galvevo.booklinggear.api.button.ButtonPositionConfigBuilder option) {
        String groupKey = option.groupKey();
        // With no group the option is used alone, whether or not it is registered or active.
        if (groupKey == null) return Collections.singletonList(option);

        List<com.galvevo.booklinggear.api.button.ButtonPositionConfigBuilder> group = new ArrayList<>();
        // Follows the order of the API registry; the given option is included only if registered
        // and active.
        for (var opt : com.galvevo.booklinggear.api.button.ButtonPositionConfigBuilder.all()) {
            if (!groupKey.equals(opt.groupKey())) continue;
            if (!opt.activePredicate().isActive()) continue;
            group.add(opt);
        }
        // Keeps the list non-empty, which options.get(initialIndex) in the click handler needs.
        if (group.isEmpty()) group.add(option); // defensive fallback
        return Collections.unmodifiableList(group);
    }

    public String displayName() {
        return label;
    }

    @Override
    public void render(@NotNull GuiGraphics guiGraphics, int rowIndex, int yPos, int xPos, int rowWidth,
                       int rowHeight, int mouseX, int mouseY, boolean hovered, float partialTicks) {
        float progress = renderAlpha();
        // Rows that are fully or almost transparent draw nothing at all.
        if (progress <= 0.001f) return;

        int adjustedY = smoothedY(yPos);
        Font font = Minecraft.getInstance().font;

        // Space left for the label, e.g. rowWidth 300 at depth 1 gives 300 - 10 - 5 - 105 = 180;
        // it is clamped to 0 on narrow rows.
        int maxLabelWidth = rowWidth - depth * INDENT - LABEL_LEFT_PADDING - RIGHT_RESERVED;
        if (maxLabelWidth < 0) maxLabelWidth = 0;
        String display = TextUtil.abbreviate(font, label, maxLabelWidth);

        int labelX = xPos + depth * INDENT + LABEL_LEFT_PADDING;
        // Centres the text vertically: rowHeight 24 and lineHeight 9 give an offset of 7.
        int labelY = adjustedY + (rowHeight - font.lineHeight) / 2;

        boolean tipsOn = Minecraft.getInstance().screen instanceof ConfigScreen s && s.isTooltipEnabled();
        // Hit-tests the shortened text's width, not the full label's.
        boolean overLabel = tipsOn
                && in(mouseX, mouseY, labelX, labelY, font.width(display), font.lineHeight);
        int baseRGB = tipsOn && overLabel ? LABEL_COLOR_HOVER : LABEL_COLOR_NORMAL;
        int argb = alphaColor(baseRGB, progress);

        guiGraphics.drawString(font, display, labelX, labelY, argb, false);

        if (overLabel) {
            queueTooltip(mouseX, mouseY);
        }

        int buttonX = xPos + rowWidth - RIGHT_RESERVED;
        // The button's position is updated every frame before drawing, so mouseClicked hit-tests
        // against where it was last drawn.
        int buttonY = adjustedY + (rowHeight - editButton.getHeight()) / 2;
        editButton.setX(buttonX);
        editButton.setY(buttonY);
        renderWidget(editButton, guiGraphics, mouseX, mouseY, partialTicks, progress);
    }

    private void queueTooltip(int mouseX, int mouseY) {
        // The tooltip text is rebuilt from the translated string on each frame the label is
        // hovered.
        List<Component> lines = CommentText.toTooltipComponents(POSITION_COMMENT.getString());
        Screen screen = Minecraft.getInstance().screen;
        if (screen instanceof ConfigScreen configScreen) {
            configScreen.queueTooltip(lines, mouseX, mouseY, false);
        }
    }

    private static boolean in(double mouseX, double mouseY, int x, int y, int width, int height) {
        // Half-open bounds: the right and bottom edges are outside.
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Clicks inside the button go only to it; all others go to the base entry.
        if (editButton.isMouseOver(mouseX, mouseY)) {
            return editButton.mouseClicked(mouseX, mouseY, button);
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

}
