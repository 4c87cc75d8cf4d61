/*
 * Shows one group row in the config option list, either as a centered plain title or, once
 * configureButton has run, as a button. The button is indented and narrowed by nesting depth, and
 * it slides left while its group is marked external. render positions and draws the button each
 * frame, keeps it disabled while its group is the selected one, and queues a tooltip summarising
 * the group's child groups and entries when hovered on a ConfigScreen. Clicks reach the button
 * only when the pointer is over it.
 */
package com.galvevo.booklinggear.screen.config;

import com.galvevo.booklinggear.ModConfiguration;
import com.galvevo.booklinggear.util.button.MenuButtons;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.NotNull;

@OnlyIn(Dist.CLIENT)
public final class GroupEntry extends ConfigOptionList.ConfigEntry {
    /**
     * Width of an unindented button; deeper rows keep the same right edge and shrink from the
     * left.
     */
    private static final int BUTTON_WIDTH = 200;
    /**
     * Lower bound on button width, which caps the indent at 56 units.
     */
    private static final int MIN_BUTTON_WIDTH = 144;
    private static final int BUTTON_HEIGHT = 20;
    private static final int LAYER_INDENT = 14;
    /**
     * Leftward shift, in GUI units, applied while the external supplier reports true.
     */
    private static final float EXTERNAL_GROUP_OFFSET = -12.0F;
    /**
     * Time to travel the full 12-unit offset, giving a speed of 12 units per 220 ms.
     */
    private static final float EXTERNAL_SHIFT_DURATION_MS = 220.0F;

    private final String title;
    private Button button;
    /**
     * Defaults of false let the entry run before configureButton supplies real state.
     */
    private BooleanSupplier selected = () -> false;
    private BooleanSupplier external = () -> false;
    /**
     * Current horizontal shift, kept between -12 and 0.
     */
    private float contextOffset;
    /**
     * Starts at construction time, so the first animation step measures from then.
     */
    private long lastContextShiftMillis = Util.getMillis();
    private List<Component> tooltipLines = List.of();

    public GroupEntry(String title, int depth) {
        super(depth);
        this.title = title;
    }

    /**
     * Width is fixed here from depth; render only moves the button afterward.
     */
    public void configureButton(Runnable onPress, BooleanSupplier selected, BooleanSupplier external) {
        this.selected = selected;
        this.external = external;
        this.button = MenuButtons
                .builder(Component.literal(title), b -> onPress.run())
                .bounds(0, 0, buttonWidth(depth), BUTTON_HEIGHT)
                .build();
    }

    public String displayName() {
        return title;
    }

    /**
     * Accessors below report 0 when no button exists, such as for a title-only row.
     */
    boolean hasButton() {
        return button != null;
    }

    boolean isButtonActive() {
        return button != null && button.active && button.visible;
    }

    int buttonX() {
        return button == null ? 0 : button.getX();
    }

    int buttonY() {
        return button == null ? 0 : button.getY();
    }

    int buttonWidth() {
        return button == null ? 0 : button.getWidth();
    }

    int buttonHeight() {
        return button == null ? 0 : button.getHeight();
    }

    /**
     * First line is a gray count summary, then each child group prefixed by "> " in gold, then
     * each entry prefixed by "- " in white. The list is stored as an immutable copy.
     */
    public void setTooltipContents(List<String> groups, List<String> entries) {
        List<Component> lines = new ArrayList<>();
        lines.add(contentsSummary(groups.size(), entries.size()).withStyle(ChatFormatting.GRAY));
        for (String group : groups) {
            lines.add(Component.literal("> ").withStyle(ChatFormatting.DARK_GRAY)
                    .append(Component.literal(group).withStyle(ChatFormatting.GOLD)));
        }
        for (String entry : entries) {
            lines.add(Component.literal("- ").withStyle(ChatFormatting.DARK_GRAY)
                    .append(Component.literal(entry).withStyle(ChatFormatting.WHITE)));
        }
        this.tooltipLines = List.copyOf(lines);
    }

    /**
     * Picks the singular key only for a count of exactly 1 and drops whichever part is zero. For
     * example, 0 groups and 3 entries gives only the entries text, while 0 and 0 falls to the
     * first branch and yields the plural entries text with 0.
     */
    private static MutableComponent contentsSummary(int groupCount, int entryCount) {
        MutableComponent groups = Component.translatable(
                groupCount == 1 ? "booklinggear.config.group_count.one" : "booklinggear.config.group_count.many",
                groupCount
        );
        MutableComponent entries = Component.translatable(
                entryCount == 1 ? "booklinggear.config.entry_count.one" : "booklinggear.config.entry_count.many",
                entryCount
        );

        if (groupCount == 0) {
            return entries;
        }
        if (entryCount == 0) {
            return groups;
        }

        return Component.translatable("booklinggear.config.contents", groups, entries);
    }

    @Override
    public void render(@NotNull GuiGraphics guiGraphics, int rowIndex, int yPos, int xPos, int rowWidth, int rowHeight, int mouseX, int mouseY, boolean hovered, float partialTicks) {
        float progress = renderAlpha();
        // Skips drawing a nearly fully faded row entirely.
        if (progress <= 0.001F) return;
        int adjustedY = smoothedY(yPos);
        if (button != null) {
            if (isVisible()) button.active = !selected.getAsBoolean();
            // Centres a 200-wide slot in the row. The inset moves the left edge right by the same
            // amount the width shrank, so at depth 2 the button starts 28 units in and is 172
            // wide.
            int rootLeft = xPos + (rowWidth - BUTTON_WIDTH) / 2;
            button.setX(rootLeft + layerInset(depth) + Math.round(updateContextOffset()));
            button.setY(adjustedY + (rowHeight - BUTTON_HEIGHT) / 2);
            renderWidget(button, guiGraphics, mouseX, mouseY, partialTicks, progress);
            // The tooltip is queued on the screen rather than drawn here, and only when the
            // current screen is a ConfigScreen.
            if (!tooltipLines.isEmpty() && isOverButton(mouseX, mouseY) && Minecraft.getInstance().screen instanceof ConfigScreen screen) {
                screen.queueTooltip(tooltipLines, transitionScreenMouseX(mouseX), transitionScreenMouseY(mouseY), false);
            }
        } else {
            Font font = Minecraft.getInstance().font;
            int titleWidth = font.width(title);
            int labelX = xPos + (rowWidth - titleWidth) / 2;
            int labelY = adjustedY + (rowHeight - font.lineHeight) / 2;
            int argb = alphaColor(0xFFFFFF, progress);
            guiGraphics.drawString(font, title, labelX, labelY, argb, false);
        }
    }

    /**
     * Negative depth counts as 0. Depth 3 gives 42, and depth 5 would give 70 but is capped at 56.
     */
    private static int layerInset(int depth) {
        return Math.min(Math.max(depth, 0) * LAYER_INDENT, BUTTON_WIDTH - MIN_BUTTON_WIDTH);
    }

    private static int buttonWidth(int depth) {
        return BUTTON_WIDTH - layerInset(depth);
    }

    /**
     * Moves linearly toward the target by elapsed time. For example, 110 ms moves 110 / 220 * 12 =
     * 6 units, and the step stops at the target without overshooting. The timestamp updates on
     * every call, so elapsed is the time since the last frame; a clock going backward yields no
     * movement. With animations off, the offset jumps straight to the target.
     */
    private float updateContextOffset() {
        float target = external.getAsBoolean() ? EXTERNAL_GROUP_OFFSET : 0.0F;
        long now = Util.getMillis();
        if (!ModConfiguration.ANIMATIONS_ENABLED.get()) {
            contextOffset = target;
        } else {
            float elapsed = Math.max(0L, now - lastContextShiftMillis);
            float change = elapsed / EXTERNAL_SHIFT_DURATION_MS * Math.abs(EXTERNAL_GROUP_OFFSET);
            if (contextOffset < target) contextOffset = Math.min(target, contextOffset + change);
            else if (contextOffset > target) contextOffset = Math.max(target, contextOffset - change);
        }
        lastContextShiftMillis = now;
        return contextOffset;
    }

    /**
     * Half-open bounds: the right and bottom edges are excluded.
     */
    private boolean isOverButton(double mouseX, double mouseY) {
        return button != null
                && mouseX >= button.getX() && mouseX < button.getX() + button.getWidth()
                && mouseY >= button.getY() && mouseY < button.getY() + button.getHeight();
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int mouseButton) {
        // A press outside the button falls through to the base entry handling instead of going to
        // the button.
        if (button != null && button.isMouseOver(mouseX, mouseY)) {
            return button.mouseClicked(mouseX, mouseY, mouseButton);
        }
        return super.mouseClicked(mouseX, mouseY, mouseButton);
    }
}
