package com.galvevo.booklinggear.util;

import com.galvevo.booklinggear.util.button.MirroredImageButton;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * A plain image button: one texture, not mirrored, no overlay. The texture holds one row per
 * state: normal at v, hovered or focused at v + hoveredVOffset, inactive at v + 2 * hoveredVOffset.
 */
@OnlyIn(Dist.CLIENT)
public class CustomImageButton extends MirroredImageButton {

    public CustomImageButton(int x, int y, int width, int height, int u, int v, int hoveredVOffset,
                             ResourceLocation texture, int textureWidth, int textureHeight,
                             Button.OnPress onPress, Component message) {
        super(x, y, width, height, u, v, hoveredVOffset, texture, textureWidth, textureHeight,
                onPress, message, false, null);
        // An image button shows no tooltip of its own.
        setTooltip(null);
    }
}
