package com.galvevo.booklinggear.mixin.plugin;

import com.galvevo.booklinggear.BooklingGear;

import java.util.List;
import java.util.Set;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;
import org.spongepowered.asm.service.MixinService;

/**
 * Mixin config plugin of booklinggear.mixins.json. The optional FancyMenu and JEI hooks apply only
 * when MixinCompat accepts the shape of their targets; every other mixin applies.
 */
public final class MixinPlugin implements IMixinConfigPlugin {
    private MixinCompat compat;

    /**
     * Targets are read through Mixin's bytecode provider, and warnings go to the mod's log.
     */
    @Override
    public void onLoad(String mixinPackage) {
        compat = new MixinCompat(name -> MixinService.getService().getBytecodeProvider().getClassNode(name),
                message -> BooklingGear.LOGGER.warn(message));
    }

    /**
     * No refmap: NeoForge 1.21.1 runs on Mojang names.
     */
    @Override
    public String getRefMapperConfig() {
        return null;
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        return compat.shouldApplyMixin(targetClassName, mixinClassName);
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
    }

    @Override
    public List<String> getMixins() {
        return null;
    }

    @Override
    public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }

    @Override
    public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }
}
