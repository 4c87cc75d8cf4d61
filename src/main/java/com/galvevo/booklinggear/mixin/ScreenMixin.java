/*
 * This mixin intercepts clicks on screen text components before vanilla handles them. It acts only
 * on a style that has a click event while a local player exists. If ChatRegistry reports a hover
 * type, it plays a UI click sound, and then it offers any RUN_COMMAND value to ChatRegistry.
 * Vanilla handling is cancelled with true only when handleRunCommand returns true, and every other
 * path falls through to vanilla.
 */
package com.galvevo.booklinggear.mixin;

import com.galvevo.booklinggear.chat.util.ChatRegistry;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Screen.class)
public abstract class ScreenMixin {
    @Shadow
    @Nullable
    protected Minecraft minecraft;

    @Inject(method = "handleComponentClicked", at = @At("HEAD"), cancellable = true)
    private void customClick(@Nullable Style style, CallbackInfoReturnable<Boolean> cir) {
        if (style == null)
            return;
        ClickEvent clickEvent = style.getClickEvent();
        if (clickEvent == null)
            return;
        // Client-only code path; the local player runs the command.
        LocalPlayer player = this.minecraft != null ? this.minecraft.player : null;
        if (player == null)
            return;

        // Play click sound for interactions that show visual hover feedback.
        if (ChatRegistry.getHoverType(style) != null && this.minecraft != null) {
            SoundEvent soundToPlay = SoundEvents.UI_BUTTON_CLICK.value();
            String soundKey = ChatRegistry.getHoverSoundKey(style);
            // The sound falls back to the vanilla button click unless the key parses as a resource
            // location that names a registered sound event.
            if (soundKey != null && !soundKey.isEmpty()) {
                ResourceLocation soundId = ResourceLocation.tryParse(soundKey);
                if (soundId != null) {
                    SoundEvent custom = BuiltInRegistries.SOUND_EVENT.get(soundId);
                    if (custom != null) {
                        soundToPlay = custom;
                    }
                }
            }
            this.minecraft.getSoundManager().play(SimpleSoundInstance.forUI(soundToPlay, 1.0F));
        }

        if (clickEvent.getAction() == ClickEvent.Action.RUN_COMMAND) {
            String value = clickEvent.getValue();
            if (ChatRegistry.handleRunCommand(player, value)) {
                // Setting a return value cancels the method, so vanilla's own RUN_COMMAND handling
                // is skipped for this click.
                cir.setReturnValue(true);
            }
        }
    }

}
