/*
 * Reads two private fields of EntityRenderDispatcher: the level it renders for, which can be null,
 * and whether entity shadows are drawn.
 */
package com.galvevo.booklinggear.mixin.client.preview;

import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(EntityRenderDispatcher.class)
public interface PreviewRendererAccessor {
    @Nullable
    @Accessor("level")
    Level getRenderLevel();

    @Accessor("shouldRenderShadow")
    boolean isRenderShadow();
}
