/*
 * Links the button placement system to FancyMenu's screen customization layer at three points.
 * After the screen is set up, and just before FancyMenu collects its widgets, the registered
 * buttons are identified. After FancyMenu's pre-render step, the runtime placements are applied
 * last. While the background renders, the button editor can take over and cut the rest short.
 * Because of @Pseudo and require = 0, a missing FancyMenu class or method turns the hook into a
 * no-op instead of a failure.
 */
package com.galvevo.booklinggear.mixin.client.compatibility.fancymenu;

import com.galvevo.booklinggear.compatibility.fancymenu.Compat;
import com.galvevo.booklinggear.screen.drag.ButtonEditorSession;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@OnlyIn(Dist.CLIENT)
@Pseudo
@Mixin(targets = "de.keksuccino.fancymenu.customization.layer.ScreenCustomizationLayer",
        priority = 500,
        remap = false)
public abstract class LayerMixin {

    // Identifies the registered buttons right before FancyMenu discovers the screen's widgets.
    @Inject(method = "onInitOrResizeScreenPost(Lde/keksuccino/fancymenu/events/screen/InitOrResizeScreenEvent$Post;)V",
            at = @At(value = "INVOKE",
                    target = "Lde/keksuccino/fancymenu/customization/widget/ScreenWidgetDiscoverer;getWidgetsOfScreen(Lnet/minecraft/client/gui/screens/Screen;)Ljava/util/List;",
                    shift = At.Shift.BEFORE),
            require = 0,
            remap = false)
    private void identifyButtonsBeforeFancyMenuDiscovery(CallbackInfo callback) {
        // The open screen is read from the client, because the injected points don't pass it in.
        // It can be null.
        Screen screen = Minecraft.getInstance().screen;
        // Work is done only when Compat matches this layer to the current screen, so a layer for
        // some other screen changes nothing.
        if (!Compat.isCurrentScreenLayer(this, screen)) return;

        // This runs before getWidgetsOfScreen is invoked, so FancyMenu sees the buttons after they
        // are identified.
        Compat.identifyRegisteredButtons(screen);
    }

    // Runs after FancyMenu's own render-time placements, so runtime placements take precedence.
    @Inject(method = "onRenderPre(Lde/keksuccino/fancymenu/events/screen/RenderScreenEvent$Pre;)V",
            at = @At("RETURN"),
            require = 0,
            remap = false)
    private void applyButtonPositionsAfterFancyMenu(CallbackInfo callback) {
        Screen screen = Minecraft.getInstance().screen;
        if (!Compat.isCurrentScreenLayer(this, screen)) return;

        // The runtime placements are applied after FancyMenu's layout has finished for this frame,
        // so they overwrite its positions rather than the reverse.
        Compat.applyRuntimePlacementsAfterLayout(screen);
    }

    // Lets the button editor capture the background before FancyMenu builds its custom elements;
    // the rest of the background rendering is skipped when the editor handled it.
    @Inject(method = "renderBackground(Lnet/minecraft/client/gui/GuiGraphics;IIFLnet/minecraft/client/gui/screens/Screen;)V",
            at = @At(value = "NEW",
                    target = "java/util/ArrayList",
                    ordinal = 0),
            cancellable = true,
            require = 0,
            remap = false)
    private void captureBackgroundBeforeCustomElements(GuiGraphics graphics,
                                                       int mouseX,
                                                       int mouseY,
                                                       float partialTick,
                                                       Screen screen,
                                                       CallbackInfo callback) {
        // The session gets this layer, the screen and the partial tick, and reports whether it
        // handled the background.
        if (ButtonEditorSession.onFancyMenuBackgroundSurfaceRendered(this, screen, graphics, partialTick)) {
            // Cancelling at the first new ArrayList returns from renderBackground before that
            // list, and everything built from it, is made.
            callback.cancel();
        }
    }
}
