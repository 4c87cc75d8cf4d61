package com.galvevo.booklinggear.mixin.client.compatibility.fancymenu;

import com.galvevo.booklinggear.compatibility.fancymenu.Compat;

import net.minecraft.client.gui.GuiScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Reuses one captured background for every handler and applies current placements. */
@Pseudo
@Mixin(targets = "de.keksuccino.fancymenu.menu.fancy.menuhandler.MenuHandlerBase", remap = false)
public abstract class FancyMenuLayoutMixin {
    /** Reuses one captured background for every handler. */
    @Redirect(method = "renderBackground", at = @At(value = "INVOKE", target = "Lde/keksuccino/fancymenu/menu/fancy/menuhandler/MenuHandlerBase;canRenderBackground()Z"), remap = false)
    private boolean reuseCapturedBackground(@Coerce Object handler, GuiScreen screen) {
        // Replaces the handler's own canRenderBackground() answer. @Coerce lets the handler be
        // received as Object, and the screen is the renderBackground argument.
        return Compat.shouldRenderBackground(handler, screen);
    }

    /** Applies current button placements after the background is rendered. */
    @Inject(method = "renderBackground", at = @At("RETURN"), remap = false)
    private void applyButtonPositions(GuiScreen screen, CallbackInfo callback) {
        // Runs at each return of renderBackground, so placements are applied after the background
        // has been drawn and override any earlier positions.
        Compat.applyRuntimePlacements(screen);
    }
}
