// Stand-in for Minecraft 1.21.1's InventoryMenu (not the game's code): the type only, as Bookling Gear names it.
package net.minecraft.world.inventory;

/** The player's own inventory menu (type only). */
public class InventoryMenu extends AbstractContainerMenu {
    public InventoryMenu() {
        super(null, 0);
    }
}
