package com.galvevo.booklinggear.mixin.client.preview;

import com.galvevo.booklinggear.screen.drag.PreviewLevelEventBus;
import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraftforge.eventbus.api.IEventBus;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(ClientLevel.class)
public abstract class PreviewLevelMixin {
    /**
     * Replaces the event bus ClientLevel reads while it is constructed. With require = 1, loading
     * fails if the field read is not found, rather than skipping the swap.
     */
    @ModifyExpressionValue(
            method = "<init>",
            at = @At(
                    value = "FIELD",
                    target = "Lnet/minecraftforge/common/MinecraftForge;EVENT_BUS:Lnet/minecraftforge/eventbus/api/IEventBus;",
                    opcode = Opcodes.GETSTATIC,
                    remap = false
            ),
            require = 1
    )
    private IEventBus previewLevelEventBus(IEventBus original) {
        return PreviewLevelEventBus.forCurrentConstruction(original);
    }
}
