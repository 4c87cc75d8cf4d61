// Stand-in for Minecraft 1.21.1's SoundInstance (not the game's code): only what Bookling Gear calls.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;

/** One playing of a sound. */
public interface SoundInstance {
    ResourceLocation getLocation();
}
