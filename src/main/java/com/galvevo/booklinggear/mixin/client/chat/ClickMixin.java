/*
 * Intercepts a screen's handling of a clicked text component before vanilla code sees it.
 * Registered hover styles get a UI click sound. A RUN_COMMAND click can be claimed by
 * ChatRegistry, which stops vanilla from running it. Every other click falls through unchanged.
 */
package com.galvevo.booklinggear.mixin.client.chat;

import com.galvevo.booklinggear.chat.util.ChatRegistry;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Screen.class)
public abstract class ClickMixin {

    @Shadow
    protected @Nullable Minecraft minecraft;

    @Inject(method = "handleComponentClicked", at = @At("HEAD"), cancellable = true)
    private void customClick(@Nullable net.minecraft.network.chat.Style style, CallbackInfoReturnable<Boolean> cir) {
        // Each early return lets vanilla handle the click as usual; a style with no click event,
        // or no local player, is never claimed.
        if (style == null) return;
        ClickEvent clickEvent = style.getClickEvent();
        if (clickEvent == null) return;

        LocalPlayer player = (minecraft != null) ? minecraft.player : null;
        if (player == null) return;

        // The sound only plays for styles that ChatRegistry knows by hover type, whatever the
        // click action is.
        if (ChatRegistry.getHoverType(style) != null && minecraft != null) {
            // The default button click sound is used unless the style's sound key parses as a
            // resource location and names a registered sound event.
            net.minecraft.sounds.SoundEvent soundToPlay = SoundEvents.UI_BUTTON_CLICK.value();
            String soundKey = ChatRegistry.getHoverSoundKey(style);
            if (soundKey != null && !soundKey.isEmpty()) {
                ResourceLocation resourceLocation = ResourceLocation.tryParse(soundKey);
                if (resourceLocation != null) {
                    net.minecraft.sounds.SoundEvent custom = net.minecraft.core.registries.BuiltInRegistries.SOUND_EVENT.get(resourceLocation);
                    if (custom != null) {
                        soundToPlay = custom;
                    }
                }
            }
            minecraft.getSoundManager().play(net.minecraft.client.resources.sounds.SimpleSoundInstance.forUI(soundToPlay, 1.0F));
        }

        // Only RUN_COMMAND is offered to the registry, and only when handleRunCommand returns true
        // is vanilla skipped with a result of true. When it returns false, the command still goes
        // through vanilla handling.
        if (clickEvent.getAction() == ClickEvent.Action.RUN_COMMAND) {
            String value = clickEvent.getValue();
            if (ChatRegistry.handleRunCommand(player, value)) {
                cir.setReturnValue(true);
                return;
            }
        }
    }
}
