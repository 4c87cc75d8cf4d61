/*
 * A help button with a fixed translated label that can carry a multi-line tooltip built from help
 * lines joined by newlines. With the default flag the tooltip is registered through setTooltip.
 * Otherwise it is kept only in helpTooltip and the screen must draw it through renderTooltip,
 * which places it under the button when the button has keyboard focus. Presses make no sound, and
 * narration includes the help text when no standard tooltip is set.
 */
package com.galvevo.booklinggear.util.button;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.NotNull;

@OnlyIn(Dist.CLIENT)
public final class InfoButton extends Button {
    /**
     * Set only when help lines were given; null makes renderTooltip and narration skip the help.
     */
    private Tooltip helpTooltip;

    public InfoButton(Builder builder) {
        super(builder);
        setMessage(Component.translatable("booklinggear.button.info"));
    }

    public InfoButton(Builder builder, List<Component> help) {
        this(builder, help, true);
    }

    InfoButton(Builder builder, List<Component> help, boolean defaultTooltip) {
        this(builder);
        if (help.isEmpty()) return;

        MutableComponent message = Component.empty();
        for (int index = 0; index < help.size(); index++) {
            // A newline goes only between lines, so two lines become "A\nB" with no trailing
            // break.
            if (index > 0) message.append("\n");
            message.append(help.get(index).copy());
        }
        helpTooltip = Tooltip.create(message);
        if (defaultTooltip) setTooltip(helpTooltip);
    }

    public static void renderTooltip(Button button, GuiGraphics graphics, int mouseX, int mouseY) {
        if (!(button instanceof InfoButton info) || !info.visible || info.helpTooltip == null) return;

        Minecraft minecraft = Minecraft.getInstance();
        boolean keyboard = info.isFocused() && minecraft.getLastInputType().isKeyboard();
        if (!info.isMouseOver(mouseX, mouseY) && !keyboard) return;

        // Keyboard focus without hover anchors the tooltip at the button's bottom center;
        // otherwise the tooltip follows the mouse.
        int x = keyboard && !info.isMouseOver(mouseX, mouseY) ? info.getX() + info.getWidth() / 2 : mouseX;
        int y = keyboard && !info.isMouseOver(mouseX, mouseY) ? info.getY() + info.getHeight() : mouseY;
        graphics.renderTooltip(minecraft.font, info.helpTooltip.toCharSequence(minecraft), x, y);
    }

    @Override
    public void playDownSound(@NotNull SoundManager soundManager) {
    }

    @Override
    public void updateWidgetNarration(@NotNull NarrationElementOutput narration) {
        super.updateWidgetNarration(narration);
        // This skips the help when setTooltip already registered it, so the help is not narrated
        // twice.
        if (getTooltip() == null && helpTooltip != null) helpTooltip.updateNarration(narration);
    }
}
