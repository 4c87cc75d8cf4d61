/*
 * Before the chat component draws each frame, this mixin asks the component for the style under
 * the mouse and passes it to ChatRegistry. It passes null when nothing clickable is under the
 * cursor.
 */
package com.galvevo.booklinggear.mixin;

import com.galvevo.booklinggear.chat.util.ChatRegistry;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.network.chat.Style;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ChatComponent.class)
public abstract class ChatComponentMixin {
    /**
     * Shadowing this method lets the injected code reuse the chat component's own hit test with
     * the current mouse coordinates.
     */
    @Shadow
    @Nullable
    public abstract Style getClickedComponentStyleAt(double x, double y);

    @Inject(method = "render", at = @At("HEAD"))
    private void booklinggear$trackHover(GuiGraphics guiGraphics, int tickCount, int mouseX, int mouseY, boolean focused,
            CallbackInfo ci) {
        // The int mouse position widens to the double coordinates this lookup takes.
        Style style = getClickedComponentStyleAt(mouseX, mouseY);
        ChatRegistry.setHoveredStyle(style);
    }
}
