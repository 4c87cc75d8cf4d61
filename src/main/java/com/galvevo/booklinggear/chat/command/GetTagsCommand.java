/*
 * Lists the tags of an item, block or entity type in the local player's chat. The target can be
 * the held item, the crosshair target, or an item named as an argument. register adds a "getTags"
 * literal with "hand", "look" and "item" children, and the bare literals print usage. Each path
 * resolves a registry id and passes it to showTagsFromClick together with a kind string ("item",
 * "block" or "entity"). That method looks the id up again in the built-in registry, gets sorted
 * tag names from getTags, and prints a header and one copyable line per tag through ChatRegistry.
 * Handlers read state from the client Minecraft singleton and return 0 when no player is present.
 */
package com.galvevo.booklinggear.chat.command;

import com.galvevo.booklinggear.chat.util.ChatRegistry;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.item.ItemArgument;
import net.minecraft.commands.arguments.item.ItemInput;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

public final class GetTagsCommand {

    // =============================================================
    // Registration
    // =============================================================

    static void register(LiteralArgumentBuilder<CommandSourceStack> root,
                         CommandBuildContext buildContext) {

        // ItemArgument needs the build context to resolve item ids and their data while parsing.
        // "item" on its own prints help, and "item <item>" runs executeTagsItem.
        LiteralArgumentBuilder<CommandSourceStack> getTagsItem =
                Commands.literal("item")
                        .executes(GetTagsCommand::executeGetTagsItemHelp)
                        .then(Commands.argument("item", ItemArgument.item(buildContext))
                                .executes(GetTagsCommand::executeTagsItem));

        // A bare "/bg getTags" prints usage for all three forms. The "item" branch built above is
        // attached last.
        LiteralArgumentBuilder<CommandSourceStack> getTags =
                Commands.literal("getTags")
                        .executes(GetTagsCommand::executeGetTagsHelp)
                        .then(Commands.literal("hand").executes(GetTagsCommand::executeTagsHand))
                        .then(Commands.literal("look").executes(GetTagsCommand::executeTagsLooking))
                        .then(getTagsItem);

        // Attaches the subtree to the caller's root, so this must run before the caller registers
        // that root.
        root.then(getTags);
    }

    // =============================================================
    // /bg getTags (help)
    // =============================================================

    private static int executeGetTagsHelp(CommandContext<CommandSourceStack> ctx) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // Returns 0 when there is no local player, so nothing is printed outside a world.
        if (player == null) return 0;

        ChatRegistry.sendHeader(player,
                Component.translatable("booklinggear.chat.usage_header", "/bg getTags"));
        ChatRegistry.sendCommandUsage(player, "/bg getTags hand",
                Component.translatable("booklinggear.chat.usage.hand"));
        ChatRegistry.sendCommandUsage(player, "/bg getTags look",
                Component.translatable("booklinggear.chat.usage.look"));
        ChatRegistry.sendCommandUsage(player, "/bg getTags item <item>",
                Component.translatable("booklinggear.chat.usage.item"));
        return 1;
    }

    // =============================================================
    // /bg getTags item (help)
    // =============================================================

    private static int executeGetTagsItemHelp(CommandContext<CommandSourceStack> ctx) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null) return 0;

        ChatRegistry.sendHeader(player,
                Component.translatable("booklinggear.chat.usage_header", "/bg getTags item"));

        // The usage and example strings go through ChatRegistry.copy with different ids,
        // "cmd_getTags_item_usage" and "cmd_getTags_item_example", under the same hover label.
        MutableComponent usageCmd =
                ChatRegistry.copy(
                        "cmd_getTags_item_usage",
                        "/bg getTags item <item>",
                        Component.translatable("booklinggear.chat.copy.command"));
        // Each line is the translated prefix, the copy component, then a white period, all sent to
        // chat because the second argument is false.
        player.displayClientMessage(
                Component.translatable("booklinggear.chat.usage")
                        .withStyle(ChatFormatting.WHITE)
                        .append(usageCmd)
                        .append(Component.literal(".").withStyle(ChatFormatting.WHITE)),
                false);

        MutableComponent exampleCmd =
                ChatRegistry.copy(
                        "cmd_getTags_item_example",
                        "/bg getTags item minecraft:diamond_sword",
                        Component.translatable("booklinggear.chat.copy.command"));
        player.displayClientMessage(
                Component.translatable("booklinggear.chat.example")
                        .withStyle(ChatFormatting.WHITE)
                        .append(exampleCmd)
                        .append(Component.literal(".").withStyle(ChatFormatting.WHITE)),
                false);

        return 1;
    }

    // =============================================================
    // Helpers
    // =============================================================

    private static ItemStack requireHeldItem(LocalPlayer player) {
        // The main hand wins, and the off hand is used only when the main hand is empty.
        ItemStack stack = player.getMainHandItem();
        if (stack.isEmpty()) {
            stack = player.getOffhandItem();
        }
        // Both hands are empty here, so the error is sent before ItemStack.EMPTY comes back. The
        // caller just returns 0 without a second message.
        if (stack.isEmpty()) {
            ChatRegistry.sendError(player,
                    Component.translatable("booklinggear.chat.error.no_held_item"));
            return ItemStack.EMPTY;
        }
        return stack;
    }

    /**
     * Handles "/bg getTags hand". It gets the held stack, which is already error-reported when
     * empty, and passes it to printItemTags.
     */
    private static int executeTagsHand(CommandContext<CommandSourceStack> ctx) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null) return 0;

        ItemStack stack = requireHeldItem(player);
        if (stack.isEmpty()) return 0;

        printItemTags(player, stack);
        return 1;
    }

    // =============================================================
    // /bg getTags item <item>
    // =============================================================

    private static int executeTagsItem(CommandContext<CommandSourceStack> ctx)
            throws CommandSyntaxException {

        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null) return 0;

        // Reads the parsed item argument. Tags depend only on the item type, so a single-count
        // stack is built just to reuse printItemTags.
        ItemInput input = ItemArgument.getItem(ctx, "item");
        ItemStack stack = input.createItemStack(1, false);

        // Rejects an argument that produces an empty stack or air with an empty_item error.
        if (stack.isEmpty() || stack.getItem() == Items.AIR) {
            ChatRegistry.sendError(player,
                    Component.translatable("booklinggear.chat.error.empty_item"));
            return 0;
        }

        printItemTags(player, stack);
        return 1;
    }

    // =============================================================
    // /bg getTags look
    // =============================================================

    private static int executeTagsLooking(CommandContext<CommandSourceStack> ctx) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // The level is required because the block branch reads the block state at the hit
        // position.
        if (player == null || mc.level == null) return 0;

        // The client's crosshair target. Null or MISS reports no_target and returns 0.
        HitResult hit = mc.hitResult;
        if (hit == null || hit.getType() == HitResult.Type.MISS) {
            ChatRegistry.sendError(player,
                    Component.translatable("booklinggear.chat.error.no_target"));
            return 0;
        }

        if (hit.getType() == HitResult.Type.BLOCK) {
            BlockHitResult bhr = (BlockHitResult) hit;
            BlockPos pos = bhr.getBlockPos();
            // Only the block state is needed, because block tags belong to the block type, not to
            // any block entity.
            BlockState state = mc.level.getBlockState(pos);
            printBlockTags(player, state);
        } else if (hit.getType() == HitResult.Type.ENTITY) {
            EntityHitResult ehr = (EntityHitResult) hit;
            Entity entity = ehr.getEntity();
            printEntityTags(player, entity);
        } else {
            ChatRegistry.sendError(player,
                    Component.translatable("booklinggear.chat.error.invalid_target"));
        }

        return 1;
    }

    // =============================================================
    // Public helper
    // =============================================================

    public static void showTagsFromClick(LocalPlayer player, String kind, ResourceLocation id) {
        // The id in "namespace:path" form, used in the unknown-id error messages.
        String idText = id.toString();

        List<String> tags;
        Component displayName;

        // Each case either sends an error and returns, or assigns both displayName and tags.
        // Java's definite-assignment rules need that before the code after the switch can read
        // them.
        switch (kind) {
            case "item" -> {
                // getOptional is empty for an id that is not registered, for example one typed or
                // passed in by another caller. The error then echoes the id text.
                Item item = BuiltInRegistries.ITEM.getOptional(id).orElse(null);
                if (item == null) {
                    ChatRegistry.sendError(player,
                            Component.translatable("booklinggear.chat.error.unknown_item",
                                    idText));
                    return;
                }
                displayName = item.getDescription();
                // Item tags and block tags are looked up in separate registries, so one id can
                // give different lists under "item" and "block".
                tags = getTags(BuiltInRegistries.ITEM, item);
            }
            case "block" -> {
                Block block = BuiltInRegistries.BLOCK.getOptional(id).orElse(null);
                if (block == null) {
                    ChatRegistry.sendError(player,
                            Component.translatable("booklinggear.chat.error.unknown_block",
                                    idText));
                    return;
                }
                Item asItem = block.asItem();
                // Same naming rule as the block path elsewhere: the item description if the block
                // has an item form, otherwise the block's own name.
                displayName = asItem != Items.AIR ? asItem.getDescription() : block.getName();
                tags = getTags(BuiltInRegistries.BLOCK, block);
            }
            case "entity" -> {
                EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(id).orElse(null);
                if (type == null) {
                    ChatRegistry.sendError(player,
                            Component.translatable("booklinggear.chat.error.unknown_entity",
                                    idText));
                    return;
                }
                displayName = type.getDescription();
                tags = getTags(BuiltInRegistries.ENTITY_TYPE, type);
            }
            // Any kind string other than the three handled ones gets an unknown_kind error that
            // echoes the string.
            default -> {
                ChatRegistry.sendError(player,
                        Component.translatable("booklinggear.chat.error.unknown_kind", kind));
                return;
            }
        }

        // A type with no bound tags gets a no_tags error naming it, and no header is printed.
        if (tags.isEmpty()) {
            ChatRegistry.sendError(player,
                    Component.translatable("booklinggear.chat.error.no_tags", displayName));
            return;
        }

        ChatRegistry.sendInfoHeader(player,
                Component.translatable("booklinggear.chat.header.tags"),
                displayName);

        // Each tag becomes a ChatRegistry.copy component with the id "tag", shown behind a gray
        // bullet in chat.
        for (String tag : tags) {
            MutableComponent tagValue = ChatRegistry.copy(
                    "tag",
                    tag,
                    Component.translatable("booklinggear.chat.copy.tag"));

            MutableComponent line = Component.literal("  - ")
                    .withStyle(ChatFormatting.GRAY)
                    .append(tagValue);
            player.displayClientMessage(line, false);
        }
    }

    // =============================================================
    // Tag helpers
    // =============================================================

    static <T> List<String> getTags(Registry<T> registry, T value) {
        // Wraps the value as its registry holder and streams the tag keys bound to it. Each key's
        // location becomes a string, and the strings are sorted naturally into a list. For
        // example, "minecraft:swords" and "c:tools/melee" come out with "c:tools/melee" first,
        // since 'c' sorts before 'm'.
        return registry.wrapAsHolder(value).tags()
                .map(TagKey::location)
                .map(ResourceLocation::toString)
                .sorted()
                .toList();
    }

    private static void printItemTags(LocalPlayer player, ItemStack stack) {
        Item item = stack.getItem();
        // Resolves the item's registry id and hands off to showTagsFromClick, so the hand and
        // item-argument paths share one lookup-and-print route.
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
        if (id == null) {
            ChatRegistry.sendError(player,
                    Component.translatable("booklinggear.chat.error.unregistered_item"));
            return;
        }
        showTagsFromClick(player, "item", id);
    }

    private static void printBlockTags(LocalPlayer player, BlockState state) {
        Block block = state.getBlock();
        // Gets the block's id and passes it on with kind "block". showTagsFromClick resolves it
        // back to the block and derives the display name there.
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(block);
        if (id == null) {
            ChatRegistry.sendError(player,
                    Component.translatable("booklinggear.chat.error.unregistered_block"));
            return;
        }
        showTagsFromClick(player, "block", id);
    }

    private static void printEntityTags(LocalPlayer player, Entity entity) {
        EntityType<?> type = entity.getType();
        // Gets the entity type's id, so the tags listed are those of the type, not anything
        // particular to this entity instance.
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
        if (id == null) {
            ChatRegistry.sendError(player,
                    Component.translatable("booklinggear.chat.error.unregistered_entity"));
            return;
        }
        showTagsFromClick(player, "entity", id);
    }
}
