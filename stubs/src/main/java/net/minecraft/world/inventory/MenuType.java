// Stand-in for Minecraft 1.21.1's MenuType (not the game's code): the type only, as Bookling Gear names it.
package net.minecraft.world.inventory;

/** A kind of container menu (type only). */
public class MenuType<T extends AbstractContainerMenu> {
}
