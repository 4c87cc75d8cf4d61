package com.galvevo.booklinggear.util.button;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

public final class BooleanButton extends Checkbox {
    private static final ResourceLocation TEXTURE = new ResourceLocation("textures/gui/checkbox.png");

    private boolean defaultValue;

    public void setDefaultValue(boolean defaultValue) {
        this.defaultValue = defaultValue;
    }

    public BooleanButton(boolean selected) {
        super(0, 0, 20, 20, Component.m_237119_(), selected, false);
    }

    @Override
    public void m_87963_(@NotNull GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
        RenderSystem.enableDepthTest();
        RenderSystem.enableBlend();
        // When defaultValue is true the checkbox is tinted. White leaves the texture colors as
        // they are.
        int color = defaultValue ? 0x8FC9E8 : 0xFFFFFF;
        // Unpacks each channel to the 0..1 range. For example, 0x8FC9E8 gives r = 143/255 ≈ 0.56,
        // g = 201/255 ≈ 0.79 and b = 232/255 ≈ 0.91.
        float r = ((color >> 16) & 0xFF) / 255f;
        float g = ((color >> 8) & 0xFF) / 255f;
        float b = (color & 0xFF) / 255f;
        guiGraphics.m_280246_(r, g, b, f_93625_);
        guiGraphics.m_280163_(TEXTURE, this.m_252754_(), this.m_252907_(), m_198029_() ? 20.0F : 0.0F,
                m_93840_() ? 20.0F : 0.0F, 20, this.m_93694_(), 64, 64);
        // Restores the color to 1, 1, 1, 1 so widgets drawn afterwards are not tinted.
        guiGraphics.m_280246_(1f, 1f, 1f, 1f);
    }
}
