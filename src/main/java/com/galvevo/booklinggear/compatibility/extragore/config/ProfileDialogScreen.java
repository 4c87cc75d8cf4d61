/*
 * Base for centered profile dialogs. init wraps the description and centers it, together with the
 * subclass's content block of contentHeight pixels, between the title area and the footer. It then
 * calls buildContents, with contentY and contentWidth already set for placing widgets through
 * pairedButtons and cancelButton. render draws the background, the title, the description, the
 * renderContents hook and the error line set by showError, and draws the widgets last.
 */
package com.galvevo.booklinggear.compatibility.extragore.config;

import com.galvevo.booklinggear.data.MenuData;
import com.galvevo.booklinggear.util.button.MenuButtons;
import com.galvevo.booklinggear.util.screen.MenuLayout;
import com.galvevo.booklinggear.util.screen.background.Background;
import com.galvevo.booklinggear.util.title.AnimatedScreenTitle;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.NotNull;

/** Zentrierte Dialogansicht für Profilinhalte. */
@OnlyIn(Dist.CLIENT)
public abstract class ProfileDialogScreen extends Screen {
    private final Screen parent;
    private final Component description;
    /**
     * Built once from the title's plain string at construction.
     */
    private final AnimatedScreenTitle animatedTitle;
    private List<FormattedCharSequence> descriptionLines = List.of();
    private Component error = Component.empty();
    private int descriptionY;

    /**
     * contentY and contentWidth are valid only after init, which sets them before buildContents
     * runs.
     */
    protected int contentY;
    protected int contentWidth;

    protected ProfileDialogScreen(Screen parent, Component title, Component description) {
        super(title);
        this.parent = parent;
        this.description = description;
        this.animatedTitle = new AnimatedScreenTitle(title.getString());
    }

    protected static Component text(String key, Object... arguments) {
        return Component.translatable("booklinggear.extragore." + key, arguments);
    }

    @Override
    protected final void init() {
        // Caps the width at 280 and keeps a 20-pixel margin on each side, but never below 1.
        contentWidth = Math.max(1, Math.min(280, width - 40));
        descriptionLines = font.split(description, contentWidth);
        int descriptionHeight = descriptionLines.size() * (font.lineHeight + 3);
        int totalHeight = descriptionHeight + 16 + contentHeight();
        int available = height - 32 - 48;
        // Centers the block between y 32 and 48 pixels above the bottom, at least 8 pixels below
        // the top. For example, height 240 gives available 160; two description lines with
        // lineHeight 9 (24) plus 16 plus 44 give 84, so descriptionY is 70 and contentY is 110.
        descriptionY = 32 + Math.max(8, (available - totalHeight) / 2);
        contentY = descriptionY + descriptionHeight + 16;
        buildContents();
    }

    protected abstract int contentHeight();

    protected abstract void buildContents();

    protected void renderContents(GuiGraphics graphics) {
    }

    protected Button pairedButtons(Button.Builder first, Button.Builder second, int y) {
        // Each button is at most 100 pixels wide and sits 4 pixels from the centre line.
        int width = Math.min(100, (contentWidth - 8) / 2);
        Button result = addRenderableWidget(first.bounds(this.width / 2 - width - 4, y, width, 20).build());
        addRenderableWidget(second.bounds(this.width / 2 + 4, y, width, 20).build());
        return result;
    }

    protected void cancelButton(int y) {
        int width = Math.min(100, contentWidth);
        addRenderableWidget(MenuButtons.cancel(button -> onClose()).bounds((this.width - width) / 2, y, width, 20).build());
    }

    protected void commentTooltip(AbstractWidget widget, Component help) {
        // When comments are disabled any existing tooltip is removed.
        widget.setTooltip(MenuData.commentsEnabled() ? Tooltip.create(help) : null);
    }

    protected final void showError(Component message) {
        error = message;
        // The error is narrated immediately as well as shown.
        minecraft.getNarrator().sayNow(message);
    }

    protected final void clearError() {
        error = Component.empty();
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Der Hintergrund wird in render() gezeichnet.
    }

    @Override
    public void render(@NotNull GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        Background.dirt(this, graphics);
        Background.body(graphics, width, height);
        animatedTitle.render(graphics, font, width);
        int y = descriptionY;
        for (FormattedCharSequence line : descriptionLines) {
            graphics.drawCenteredString(font, line, width / 2, y, 0xFFFFFF);
            y += font.lineHeight + 3;
        }
        renderContents(graphics);
        // The error is cut to the screen width minus 40 pixels on the status line.
        graphics.drawCenteredString(font, font.plainSubstrByWidth(error.getString(), width - 40), width / 2,
                MenuLayout.statusY(height), 0xFF7777);
        super.render(graphics, mouseX, mouseY, partialTick);
        // Hovering the status band shows the full error, since the drawn line may be truncated.
        if (!error.getString().isEmpty() && mouseY >= MenuLayout.statusY(height) && mouseY < MenuLayout.contentBottom(height))
            graphics.renderComponentTooltip(font, List.of(error), mouseX, mouseY);
    }
}
