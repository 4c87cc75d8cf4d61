// Stand-in for Minecraft 1.21.1's ItemStack (not the game's code): only what Bookling Gear calls.
package net.minecraft.world.item;

import java.util.stream.Stream;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.ItemLike;

/** A count of one item, with its changed data components (kept as NBT, by component id). */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(Items.AIR, 0);
    private final Item item;
    private int count;
    private final CompoundTag components;

    public ItemStack(ItemLike item, int count) {
        this(item, count, new CompoundTag());
    }

    /** A stack with the given component changes, e.g. {@code {"minecraft:damage":5}}. */
    public ItemStack(ItemLike item, int count, CompoundTag components) {
        this.item = item.asItem();
        this.count = count;
        this.components = components;
    }

    public boolean isEmpty() {
        return item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /** The item's tags. */
    public Stream<TagKey<Item>> getTags() {
        return BuiltInRegistries.ITEM.wrapAsHolder(getItem()).tags();
    }

    /** The saved form: {@code id}, {@code count} and, when changed, {@code components}; an empty compound when empty. */
    public Tag saveOptional(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        if (isEmpty()) return tag;
        tag.putString("id", BuiltInRegistries.ITEM.getKey(item).toString());
        tag.putInt("count", count);
        if (!components.isEmpty()) tag.put("components", components.copy());
        return tag;
    }

    public ItemStack copy() {
        return isEmpty() ? EMPTY : new ItemStack(item, count, components.copy());
    }

    @Override
    public String toString() {
        return count + " " + item;
    }
}
