package com.galvevo.booklinggear.mixin.client.compatibility.fancymenu;

import com.galvevo.booklinggear.compatibility.fancymenu.Compat;

import net.minecraft.client.gui.GuiScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Remembers the screen after its buttons have been cached. */
@Pseudo
@Mixin(targets = "de.keksuccino.fancymenu.menu.button.ButtonCache", remap = false)
public abstract class FancyMenuCacheMixin {
    /** Remembers the screen after its buttons have been cached. */
    @Inject(method = "cache", at = @At("RETURN"), remap = false)
    private static void retainScreenButtons(GuiScreen screen, CallbackInfo callback) {
        // This runs only at a normal return, so the screen is recorded after caching finishes.
        // Nothing is recorded if cache throws.
        Compat.rememberScreen(screen);
    }
}
