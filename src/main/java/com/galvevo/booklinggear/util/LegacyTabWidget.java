/*
 * Declares an abstract, package-private TabWidget subtype that adds no fields or behaviour of its
 * own. Its one constructor hands every argument straight to the TabWidget constructor.
 */
package com.galvevo.booklinggear.util;

import java.util.function.Supplier;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.ItemStack;

/**
 * Package-private, so only classes in this package can extend it.
 */
abstract class LegacyTabWidget extends TabWidget {
    protected LegacyTabWidget(Screen parentScreen, int x, int y, int width, int height, Component title,
            Supplier<Boolean> selectedSupplier, Button.OnPress onPress, Supplier<ItemStack> iconSupplier,
            Supplier<ResourceLocation> pictureSupplier, float baseScale, float hoverScale, float animationSpeed,
            boolean animation, ResourceLocation tabTexture, SoundEvent clickSound, boolean showTooltip,
            TabWidget.SoundPlayStrategy soundPlayStrategy) {
        // Arguments pass through in declaration order, so reordering parameters here would
        // silently swap same-typed values such as the three floats.
        super(parentScreen, x, y, width, height, title, selectedSupplier, onPress, iconSupplier, pictureSupplier,
                baseScale, hoverScale, animationSpeed, animation, tabTexture, clickSound, showTooltip,
                soundPlayStrategy);
    }

}
