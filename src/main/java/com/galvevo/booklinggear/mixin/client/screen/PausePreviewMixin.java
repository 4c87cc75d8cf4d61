/*
 * After the pause screen finishes drawing its background, the screen, graphics context and partial
 * tick go to ButtonEditorSession for the button editor's background capture. This is the vanilla
 * counterpart of the FancyMenu background hook.
 */
package com.galvevo.booklinggear.mixin.client.screen;

import com.galvevo.booklinggear.screen.drag.ButtonEditorSession;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.PauseScreen;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@OnlyIn(Dist.CLIENT)
@Mixin(PauseScreen.class)
public abstract class PausePreviewMixin {

    /**
     * Injecting at RETURN means vanilla's background is fully drawn before the session is told.
     * The call runs on every render, and the session decides whether to act on it.
     */
    @Inject(method = "renderBackground(Lnet/minecraft/client/gui/GuiGraphics;IIF)V",
            at = @At("RETURN"))
    private void captureButtonEditorBackground(GuiGraphics guiGraphics,
                                               int mouseX,
                                               int mouseY,
                                               float partialTick,
                                               CallbackInfo callback) {
        ButtonEditorSession.onPauseBackgroundRendered((PauseScreen) (Object) this,
                guiGraphics,
                partialTick);
    }
}
