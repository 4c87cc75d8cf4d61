package com.galvevo.booklinggear.creative;

import net.minecraft.world.item.ItemStack;

/**
 * Optional hook used by animated creative tab icons.
 *
 * @see AnimatedCreativeModeTab
 */
@FunctionalInterface
public interface FrameDataHandler {
    /**
     * Receives the copied frame that is about to become the icon, with the frame number it is
     * shown for. It may change the stack in place.
     */
    void handle(ItemStack stack, long frameCount);
}
