// Stand-in for Minecraft 1.21.1's ItemInput (not the game's code): only what Bookling Gear calls.
package net.minecraft.commands.arguments.item;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** An item, with component changes, as given in a command. */
public class ItemInput {
    private final Holder<Item> item;
    private final CompoundTag components;

    public ItemInput(Holder<Item> item, CompoundTag components) {
        this.item = item;
        this.components = components;
    }

    /** A stack of {@code count} of the item (the stand-in has no stack limit to check). */
    public ItemStack createItemStack(int count, boolean allowOversizedStacks) throws CommandSyntaxException {
        return new ItemStack(item.value(), count, components.copy());
    }
}
