package com.galvevo.booklinggear.mixin.client.preview;

import com.galvevo.booklinggear.screen.drag.PreviewLevelEventBus;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.client.multiplayer.ClientLevel;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(ClientLevel.class)
public abstract class PreviewLevelMixin {
    /**
     * Drops an event ClientLevel posts while it is constructed when PreviewLevelEventBus says so. With
     * require = 1, loading fails if the post is not found, rather than skipping the check.
     */
    @WrapOperation(
            method = "<init>",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/neoforged/bus/api/IEventBus;post(Lnet/neoforged/bus/api/Event;)Lnet/neoforged/bus/api/Event;",
                    remap = false
            ),
            require = 1
    )
    private Event previewLevelEvent(IEventBus bus, Event event, Operation<Event> original) {
        return PreviewLevelEventBus.shouldSuppress(event) ? event : original.call(bus, event);
    }
}
