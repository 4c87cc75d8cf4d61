/*
 * Each time the options screen repositions its elements, every registered button position config
 * is bound to that screen again. This is skipped while the button editor or a FancyMenu layout
 * controls placement.
 */
package com.galvevo.booklinggear.mixin.client.screen;

import com.galvevo.booklinggear.api.button.ButtonPositionConfigBuilder;
import com.galvevo.booklinggear.compatibility.fancymenu.Compat;
import com.galvevo.booklinggear.screen.drag.ButtonEditorSession;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(OptionsScreen.class)
public abstract class OptionsLayoutMixin {

    @Inject(method = "repositionElements", at = @At("RETURN"))
    private void refreshRegisteredButtonPositions(CallbackInfo callback) {
        Screen screen = (Screen) (Object) this;
        // While either is active, positions are left as they stand, so the stored configs don't
        // overwrite what the editor or FancyMenu placed.
        if (ButtonEditorSession.isActive() || Compat.isLayoutActive(screen)) {
            return;
        }
        // Injecting at RETURN puts bindTo after vanilla's own repositioning in this call, so
        // vanilla does not move the buttons again afterward.
        for (ButtonPositionConfigBuilder option : ButtonPositionConfigBuilder.all()) {
            option.bindTo(screen);
        }
    }
}
