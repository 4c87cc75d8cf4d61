/*
 * A base for buttons that draw a single symbol label shifted by a fixed fractional offset so the
 * glyph looks centered. renderString moves the pose by that offset around the base rendering and
 * then restores it. The two nested subclasses only choose the translated symbol and the offset.
 */
package com.galvevo.booklinggear.util.button;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/** Styled button with optically centered text/symbol rendering. */
@OnlyIn(Dist.CLIENT)
public abstract class SymbolButton extends Button {
    private final float offsetX;
    private final float offsetY;

    protected SymbolButton(Builder builder, Component label, float offsetX, float offsetY) {
        super(builder);
        setMessage(label);
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    @Override
    public void renderString(GuiGraphics graphics, Font font, int color) {
        graphics.pose().pushPose();
        graphics.pose().translate(offsetX, offsetY, 0.0F);
        // The finally block pops the pose even if rendering throws, which keeps the pose stack
        // balanced for later widgets.
        try {
            super.renderString(graphics, font, color);
        } finally {
            graphics.pose().popPose();
        }
    }

    @OnlyIn(Dist.CLIENT)
    public static final class XButton extends SymbolButton {
        public XButton(Builder builder) {
            // The X shifts right and up by half a pixel; plus and minus shift right and down by
            // the same amount.
            super(builder, Component.translatable("booklinggear.button.x"), 0.5F, -0.5F);
        }
    }

    @OnlyIn(Dist.CLIENT)
    public static final class PlusMinusButtons extends SymbolButton {
        public PlusMinusButtons(Builder builder, boolean add) {
            super(builder, Component.translatable(add ? "booklinggear.button.plus" : "booklinggear.button.minus"), 0.5F, 0.5F);
        }
    }
}
