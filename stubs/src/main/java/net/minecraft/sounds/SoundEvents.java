// Stand-in for Minecraft 1.21.1's SoundEvents (not the game's code): only what Bookling Gear calls.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** The vanilla sounds the stand-in has. */
public final class SoundEvents {
    public static final Holder.Reference<SoundEvent> UI_BUTTON_CLICK = BuiltInRegistries.SOUND_EVENT.getHolderOrThrow(
            ResourceKey.create(Registries.SOUND_EVENT, ResourceLocation.withDefaultNamespace("ui.button.click")));

    private SoundEvents() {
    }
}
