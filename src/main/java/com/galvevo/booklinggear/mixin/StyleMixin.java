/*
 * At the start of Style.getColor, a non-null colour from ChatRegistry replaces the style's own
 * colour, while null keeps vanilla behaviour.
 */
package com.galvevo.booklinggear.mixin;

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
        // The double cast is needed because the mixin class is not a Style subtype at compile
        // time.
        Style self = (Style) (Object) this;
        TextColor override = ChatRegistry.getHoverOverrideColor(self);
        if (override != null) {
            cir.setReturnValue(override);
        }
    }
}
