/*
 * Answers Style.getColor from ChatRegistry when the registry supplies a color for this style;
 * otherwise the original method runs unchanged.
 */
package com.galvevo.booklinggear.mixin.client.chat;

import com.galvevo.booklinggear.chat.util.ChatRegistry;

import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Style.class)
public abstract class StyleMixin {

    @Inject(method = "getColor", at = @At("HEAD"), cancellable = true)
    private void overrideColorForHovered(CallbackInfoReturnable<TextColor> cir) {
        // The cast through Object is needed because this mixin class only becomes part of Style at
        // runtime.
        Style self = (Style) (Object) this;
        TextColor override = ChatRegistry.getHoverOverrideColor(self);
        if (override != null) {
            cir.setReturnValue(override);
        }
    }
}
