// Stand-in for Minecraft 1.21.1's CreativeModeTab with NeoForge's constructor (not the game's code): only what Bookling Gear calls.
package net.minecraft.world.item;

/** A tab of the creative inventory. */
public class CreativeModeTab {
    protected CreativeModeTab(CreativeModeTab.Builder builder) {
    }

    /** A builder for a new tab. */
    public static CreativeModeTab.Builder builder() {
        return new Builder();
    }

    /** The item shown on the tab. */
    public ItemStack getIconItem() {
        return ItemStack.EMPTY;
    }

    /** The settings of a tab (none are used by the stand-in). */
    public static class Builder {
    }
}
