/*
 * At the start of each chat render, looks up the chat text style under the mouse and records it in
 * ChatRegistry, so other code can read the current hover state.
 */
package com.galvevo.booklinggear.mixin.client.chat;

import com.galvevo.booklinggear.chat.util.ChatRegistry;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.ChatComponent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ChatComponent.class)
public abstract class ChatMixin {

    @Shadow
    public abstract @org.jetbrains.annotations.Nullable net.minecraft.network.chat.Style getClickedComponentStyleAt(double mouseX, double mouseY);

    @Inject(method = "render", at = @At("HEAD"))
    private void trackHover(GuiGraphics guiGraphics, int guiTicks, int mouseX, int mouseY, boolean isChatFocused, CallbackInfo ci) {
        // This gives null when no styled chat text lies under the cursor.
        net.minecraft.network.chat.Style style = getClickedComponentStyleAt(mouseX, mouseY);
        // The call runs every frame even when the style is null, so the registry is updated on
        // each render rather than only on a hit.
        ChatRegistry.setHoveredStyle(style);
    }
}
