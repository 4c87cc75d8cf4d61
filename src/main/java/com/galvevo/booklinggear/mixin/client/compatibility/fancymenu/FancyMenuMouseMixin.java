package com.galvevo.booklinggear.mixin.client.compatibility.fancymenu;

import com.galvevo.booklinggear.screen.drag.ButtonPreviewContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Prevents external menu-system preview hovering while clean frames are captured. */
@Pseudo
@Mixin(targets = "de.keksuccino.konkrete.input.MouseInput", remap = false)
public abstract class FancyMenuMouseMixin {
    /** Prevents external menu-system preview hovering while clean frames are captured. */
    @Inject(method = {"getMouseX", "getMouseY"}, at = @At("HEAD"), cancellable = true, remap = false)
    private static void suppressPreviewHover(CallbackInfoReturnable<Integer> callback) {
        // During preview rendering both coordinates report -1073741824 (-2^30). That is far
        // outside any screen, so nothing counts as hovered. Otherwise the real method runs.
        if (ButtonPreviewContext.isInPreview()) callback.setReturnValue(-1073741824);
    }
}
