/*
 * Lets MenuFrameRate change the frame-rate limit that Minecraft reports, starting from vanilla's
 * value and the client instance.
 */
package com.galvevo.booklinggear.mixin.client.screen;

import com.galvevo.booklinggear.util.screen.MenuFrameRate;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Minecraft.class)
public abstract class MenuFpsMixin {

    @Inject(method = "getFramerateLimit", at = @At("RETURN"), cancellable = true)
    private void menuFrameRate(CallbackInfoReturnable<Integer> callback) {
        int nativeLimit = callback.getReturnValueI();
        int menuLimit = MenuFrameRate.adjustLimit(nativeLimit, (Minecraft) (Object) this);
        // The return value is replaced only when the adjusted limit differs from vanilla's, so an
        // unchanged limit leaves the original result as it was.
        if (menuLimit != nativeLimit) callback.setReturnValue(menuLimit);
    }
}
