/*
 * Exposes a customization layer's shouldCustomize and renderBackground methods to callers, and
 * @Pseudo keeps mixin loading from failing when the target class is absent.
 */
package com.galvevo.booklinggear.mixin.client.compatibility.fancymenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.gen.Invoker;

@Pseudo
@Mixin(targets = "de.keksuccino.fancymenu.customization.layer.ScreenCustomizationLayer", remap = false)
public interface LayerInvoker {
    @Invoker(value = "shouldCustomize", remap = false)
    boolean canCustomize(Screen screen);

    /**
     * The arguments go straight through to the target method in the same order, with the screen
     * being drawn passed last.
     */
    @Invoker(value = "renderBackground", remap = false)
    void invokeBackgroundRender(GuiGraphics graphics, int mouseX, int mouseY, float partialTick, Screen screen);
}
