/*
 * Wraps each listener registration made by JEI's startup event observer, so every listener it adds
 * ignores screen pre-init events while a preview is active. All other events, and pre-init events
 * outside a preview, still reach the original listener. The @Pseudo target and require = 0 leave
 * the game running normally when JEI is absent.
 */
package com.galvevo.booklinggear.mixin.client.compatibility.jei;

import com.galvevo.booklinggear.screen.drag.PreviewContext;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.function.Consumer;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.client.event.ScreenEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;

@OnlyIn(Dist.CLIENT)
@Pseudo
@Mixin(targets = "mezz.jei.neoforge.startup.StartEventObserver", remap = false)
public abstract class StartupMixin {

    @WrapOperation(method = "register(Lmezz/jei/neoforge/events/PermanentEventSubscriptions;)V",
            at = @At(value = "INVOKE",
                    target = "Lmezz/jei/neoforge/events/PermanentEventSubscriptions;register(Ljava/lang/Class;Ljava/util/function/Consumer;)V"),
            require = 0,
            remap = false)
    private static void filterPreviewInitialization(@Coerce Object subscriptions,
                                                    Class<?> eventType,
                                                    Consumer<Event> listener,
                                                    Operation<Void> original) {
        // The wrapper drops an event only when both conditions hold: it is ScreenEvent.Init.Pre,
        // and PreviewContext is active at the moment the event fires.
        Consumer<Event> filtered = event -> {
            if (!(event instanceof ScreenEvent.Init.Pre)
                    || !PreviewContext.isActive()) {
                listener.accept(event);
            }
        };
        // The wrapper is registered in place of the original listener for every event type. For
        // types other than screen init it simply forwards.
        original.call(subscriptions, eventType, filtered);
    }

}
