// Stand-in for Minecraft 1.21.1's ItemArgument (not the game's code): only what Bookling Gear calls.
package net.minecraft.commands.arguments.item;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

/**
 * Reads an item id with optional component changes, {@code minecraft:diamond_sword[damage=5,custom_name="x"]};
 * a component value is an integer or a (quoted) string.
 */
public class ItemArgument implements ArgumentType<ItemInput> {
    private static final SimpleCommandExceptionType ERROR_INVALID_ID = new SimpleCommandExceptionType(new LiteralMessage("Invalid ID"));
    private static final DynamicCommandExceptionType ERROR_UNKNOWN_ITEM = new DynamicCommandExceptionType(id -> new LiteralMessage("Unknown item '" + id + "'"));
    private static final DynamicCommandExceptionType ERROR_EXPECTED = new DynamicCommandExceptionType(c -> new LiteralMessage("Expected '" + c + "'"));
    private final HolderLookup<Item> items;

    public ItemArgument(CommandBuildContext context) {
        this.items = context.lookupOrThrow(Registries.ITEM);
    }

    public static ItemArgument item(CommandBuildContext context) {
        return new ItemArgument(context);
    }

    public static <S> ItemInput getItem(CommandContext<S> context, String name) {
        return context.getArgument(name, ItemInput.class);
    }

    @Override
    public ItemInput parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        ResourceLocation id = readId(reader);
        Holder.Reference<Item> item = items.get(ResourceKey.create(Registries.ITEM, id)).orElse(null);
        if (item == null) {
            reader.setCursor(start);
            throw ERROR_UNKNOWN_ITEM.createWithContext(reader, id);
        }
        CompoundTag components = new CompoundTag();
        if (reader.canRead() && reader.peek() == '[') {
            reader.skip();
            while (reader.canRead() && reader.peek() != ']') {
                ResourceLocation component = readId(reader);
                expect(reader, '=');
                String value = reader.readString();
                // A value of one to nine digits, with an optional minus sign, becomes an IntTag:
                // damage=5 gives 5, while ten digits stay a string. Any other value becomes a
                // StringTag. Minecraft decodes each value with its component type's codec, but
                // this stub accepts any component name and lets a repeated name overwrite the
                // earlier value.
                components.put(component.toString(), value.matches("-?\\d{1,9}") ? IntTag.valueOf(Integer.parseInt(value)) : StringTag.valueOf(value));
                if (reader.canRead() && reader.peek() == ',') reader.skip();
            }
            expect(reader, ']');
        }
        return new ItemInput(item, components);
    }

    private static void expect(StringReader reader, char c) throws CommandSyntaxException {
        if (!reader.canRead() || reader.peek() != c) throw ERROR_EXPECTED.createWithContext(reader, c);
        reader.skip();
    }

    private static ResourceLocation readId(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && (StringReader.isAllowedInUnquotedString(reader.peek()) || reader.peek() == ':' || reader.peek() == '/')) {
            reader.skip();
        }
        ResourceLocation id = ResourceLocation.tryParse(reader.getString().substring(start, reader.getCursor()));
        if (id == null) {
            reader.setCursor(start);
            throw ERROR_INVALID_ID.createWithContext(reader);
        }
        return id;
    }
}
