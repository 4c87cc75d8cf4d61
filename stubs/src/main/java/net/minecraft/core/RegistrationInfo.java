// Stand-in for Minecraft 1.21.1's RegistrationInfo (not the game's code): only what Bookling Gear calls.
package net.minecraft.core;

import com.mojang.serialization.Lifecycle;

import java.util.Optional;

/** Where a registry entry came from (type only in the stand-in). */
public record RegistrationInfo(Optional<?> knownPackInfo, Lifecycle lifecycle) {
    /** A stable entry of the game or a mod. */
    public static final RegistrationInfo BUILT_IN = new RegistrationInfo(Optional.empty(), Lifecycle.stable());
}
