// Stand-in for Minecraft 1.21.1's AbstractContainerMenu (not the game's code): the type only, as Bookling Gear names it.
package net.minecraft.world.inventory;

import org.jetbrains.annotations.Nullable;

/** The server-side contents of an open container screen (type only). */
public abstract class AbstractContainerMenu {
    protected AbstractContainerMenu(@Nullable MenuType<?> menuType, int containerId) {
    }
}
