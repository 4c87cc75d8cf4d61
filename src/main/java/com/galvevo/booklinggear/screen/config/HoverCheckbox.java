/*
 * Draws HoverCheckbox from the checkbox texture, choosing the texture offsets from two boolean
 * checks before the draw call and resetting the values it set afterwards.
 */
package com.galvevo.booklinggear.screen.config;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

final class HoverCheckbox extends Checkbox {
    private static final ResourceLocation TEXTURE = new ResourceLocation("textures/gui/checkbox.png");

    HoverCheckbox(boolean selected) {
        // Starts at 0,0 with a 20-by-20 size, the same 20 used as the offset step when drawing.
        super(0, 0, 20, 20, Component.m_237119_(), selected, false);
    }

    @Override
    public void m_87963_(@NotNull GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
        RenderSystem.enableDepthTest();
        RenderSystem.enableBlend();
        guiGraphics.m_280246_(1f, 1f, 1f, f_93625_);
        // m_198029_() true shifts the first texture offset to 20 and m_93840_() true shifts the
        // second; both true gives 20,20.
        guiGraphics.m_280163_(TEXTURE, m_252754_(),
                m_252907_(), m_198029_() ? 20.0F : 0.0F, m_93840_() ? 20.0F : 0.0F, 20, m_93694_(), 64, 64);
        // Puts all four values back to 1f so later drawing does not keep f_93625_ as the fourth.
        guiGraphics.m_280246_(1f, 1f, 1f, 1f);
    }
}
