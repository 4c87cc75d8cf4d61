/*
 * Keeps a boolean that each press flips and draws it with the vanilla checkbox sprites, tinted
 * light blue when flagged as the default value. Callers read the current state through selected().
 */
package com.galvevo.booklinggear.util.button;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

/** The config screen's on/off toggle: a 20x20 checkbox that flips when pressed. */
public final class BooleanButton extends AbstractButton {
    private boolean selected;
    /**
     * Starts false and only changes the tint, never the toggle state.
     */
    private boolean defaultValue;

    public void setDefaultValue(boolean defaultValue) {
        this.defaultValue = defaultValue;
    }

    public BooleanButton(boolean selected) {
        // Placed at 0,0, so callers must position it before rendering.
        super(0, 0, 20, 20, Component.empty());
        this.selected = selected;
    }

    public boolean selected() {
        return selected;
    }

    @Override
    public void onPress() {
        selected = !selected;
    }

    @Override
    protected void updateWidgetNarration(@NotNull NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }

    @Override
    protected void renderWidget(@NotNull GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
        RenderSystem.enableDepthTest();
        RenderSystem.enableBlend();
        int color = defaultValue ? 0x8FC9E8 : 0xFFFFFF;
        // Unpacks RGB into 0..1 channels: 0x8FC9E8 gives 143/255≈0.56, 201/255≈0.79, 232/255≈0.91.
        float r = ((color >> 16) & 0xFF) / 255f;
        float g = ((color >> 8) & 0xFF) / 255f;
        float b = (color & 0xFF) / 255f;
        guiGraphics.setColor(r, g, b, alpha);
        // Selected and hovered, for example, yields "widget/checkbox_selected_highlighted".
        String sprite = "widget/checkbox" + (selected ? "_selected" : "") + (isHoveredOrFocused() ? "_highlighted" : "");
        guiGraphics.blitSprite(ResourceLocation.withDefaultNamespace(sprite), getX(), getY(), 20, getHeight());
        // Resets the tint so later draws are not coloured.
        guiGraphics.setColor(1f, 1f, 1f, 1f);
    }
}
