/*
 * Finds the registry ID of an item, block or entity on the client and prints it, with its tags, to
 * the local player's chat. register adds a getId subtree with hand, look and item <item> branches,
 * plus help handlers for the bare getId and getId item nodes. The hand branch reads the main hand,
 * then the off hand. The look branch reads the client's current crosshair hit, and the item branch
 * builds a one-count stack from the parsed argument. Each path ends in a print method that sends
 * an info header and then picks one of three layouts by tag count.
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

/**
 * Implements {@code /bg getId}.
 *
 * <p>Resource IDs are shown as copyable chat lines.
 */
public final class GetIdCommand {

    /**
     * Registers the ID command subtree.
     */
    static void register(LiteralArgumentBuilder<CommandSourceStack> root, CommandBuildContext buildContext) {
        // Built apart so that "item" alone runs the usage help while "item <item>" runs
        // executeItem. ItemArgument needs the build context to look up items while parsing.
        LiteralArgumentBuilder<CommandSourceStack> getIdItem = Commands.literal("item")
            .executes(GetIdCommand::executeGetIdItemHelp)
            .then(Commands.argument("item", ItemArgument.item(buildContext))
                .executes(GetIdCommand::executeItem));

        // A bare getId shows the help list; hand and look take no arguments.
        LiteralArgumentBuilder<CommandSourceStack> getId = Commands.literal("getId")
            .executes(GetIdCommand::executeGetIdHelp)
            .then(Commands.literal("hand")
                .executes(GetIdCommand::executeHand))
            .then(Commands.literal("look")
                .executes(GetIdCommand::executeLooking))
            .then(getIdItem);

        root.then(getId);
    }

    /**
     * "/bg getId" is passed as the format argument of the usage header key, so one translation
     * serves every subcommand's header.
     */
    private static int executeGetIdHelp(CommandContext<CommandSourceStack> ctx) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null) return 0;

        ChatRegistry.sendHeader(player, Component.translatable("booklinggear.chat.usage_header", "/bg getId"));
        ChatRegistry.sendCommandUsage(player, "/bg getId hand", Component.translatable("booklinggear.chat.usage.hand"));
        ChatRegistry.sendCommandUsage(player, "/bg getId look", Component.translatable("booklinggear.chat.usage.look"));
        ChatRegistry.sendCommandUsage(player, "/bg getId item <item>", Component.translatable("booklinggear.chat.usage.item"));

        return 1;
    }

    /**
     * Each of the two lines is a white translated prefix, then a copy component, then a white
     * period. Each copy call gets its own first-argument string.
     */
    private static int executeGetIdItemHelp(CommandContext<CommandSourceStack> ctx) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null) return 0;

        ChatRegistry.sendHeader(player, Component.translatable("booklinggear.chat.usage_header", "/bg getId item"));
        MutableComponent usageCmd = ChatRegistry.copy("cmd_getId_item_usage", "/bg getId item <item>", Component.translatable("booklinggear.chat.copy.command"));
        player.displayClientMessage(Component.translatable("booklinggear.chat.usage").withStyle(ChatFormatting.WHITE).append(usageCmd).append(Component.literal(".").withStyle(ChatFormatting.WHITE)), false);
        MutableComponent exampleCmd = ChatRegistry.copy("cmd_getId_item_example", "/bg getId item minecraft:diamond_sword", Component.translatable("booklinggear.chat.copy.command"));
        player.displayClientMessage(Component.translatable("booklinggear.chat.example").withStyle(ChatFormatting.WHITE).append(exampleCmd).append(Component.literal(".").withStyle(ChatFormatting.WHITE)), false);
        return 1;
    }

    // Shared error handling for hand-based lookups.
    private static ItemStack requireHeldItem(LocalPlayer player) {
        // The main hand wins; the off hand is checked only when the main hand is empty.
        ItemStack stack = player.getMainHandItem();
        if (stack.isEmpty()) {
            stack = player.getOffhandItem();
        }
        // The error is sent here, so callers that get ItemStack.EMPTY back just return without
        // sending another message.
        if (stack.isEmpty()) {
            ChatRegistry.sendError(player, Component.translatable("booklinggear.chat.error.no_held_item"));
            return ItemStack.EMPTY;
        }
        return stack;
    }

    /**
     * Returns 0 both when there is no player and when neither hand holds anything.
     */
    private static int executeHand(CommandContext<CommandSourceStack> ctx) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null) return 0;

        ItemStack stack = requireHeldItem(player);
        if (stack.isEmpty()) return 0;

        printItemInfo(player, stack);
        return 1;
    }

    private static int executeItem(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null) return 0;

        // A malformed item argument fails earlier, during parsing. Errors from getItem or
        // createItemStack surface as the CommandSyntaxException this method declares.
        ItemInput input = ItemArgument.getItem(ctx, "item");
        ItemStack stack = input.createItemStack(1, false);

        // Stops input that resolves to air or to an empty stack before any info is printed.
        if (stack.isEmpty() || stack.getItem() == Items.AIR) {
            ChatRegistry.sendError(player, Component.translatable("booklinggear.chat.error.empty_item"));
            return 0;
        }

        printItemInfo(player, stack);
        return 1;
    }

    // Look handling: print results with the same header style as /bg getId hand.
    private static int executeLooking(CommandContext<CommandSourceStack> ctx) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // The level is needed here because block hits read their state from it at the hit
        // position.
        if (player == null || mc.level == null) return 0;

        // hitResult is the client's current crosshair target. So look reports whatever was under
        // the crosshair when the command ran, with no extra ray trace.
        HitResult hit = mc.hitResult;
        if (hit == null || hit.getType() == HitResult.Type.MISS) {
            ChatRegistry.sendError(player, Component.translatable("booklinggear.chat.error.no_target"));
            return 0;
        }

        // The type check decides the cast: a BLOCK hit is read as a BlockHitResult. Only the block
        // state is passed on, not the position.
        if (hit.getType() == HitResult.Type.BLOCK) {
            BlockHitResult bhr = (BlockHitResult) hit;
            BlockPos pos = bhr.getBlockPos();
            BlockState state = mc.level.getBlockState(pos);
            printBlockInfo(player, state);
            return 1;
        }

        // An ENTITY hit is read as an EntityHitResult, and the entity it holds is reported.
        if (hit.getType() == HitResult.Type.ENTITY) {
            EntityHitResult ehr = (EntityHitResult) hit;
            Entity entity = ehr.getEntity();
            printEntityInfo(player, entity);
            return 1;
        }

        // Only reached for a hit type other than MISS, BLOCK and ENTITY.
        ChatRegistry.sendError(player, Component.translatable("booklinggear.chat.error.invalid_target"));
        return 1;
    }

    // Shared output formatting for item info (used by hand and exact item lookups).
    private static void printItemInfo(LocalPlayer player, ItemStack stack) {
        Item item = stack.getItem();

        // Resolve the namespaced ID.
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
        // When the registry gives no key, a translated placeholder is used. It is turned into a
        // plain String now because copy and tagCountButton take text, not components.
        String idText = id != null ? id.toString() : Component.translatable("booklinggear.chat.unregistered").getString();

        // Use the item's display name for the header.
        Component name = item.getDescription();
        ChatRegistry.sendInfoHeader(player, Component.translatable("booklinggear.chat.header.item_info"), name);

        // Copyable ID first.
        MutableComponent idValue = ChatRegistry.copy("item_id", idText, Component.translatable("booklinggear.chat.copy.id"));

        // Capture tags as copyable text.
        List<TagKey<Item>> tagKeys = stack.getTags().toList();
        // Tags are turned into strings and sorted, so output order is stable across runs. For
        // example, "c:tools" comes before "minecraft:swords" because 'c' sorts before 'm'.
        List<String> tags = tagKeys.stream()
            .map(TagKey::location)
            .map(ResourceLocation::toString)
            .sorted()
            .toList();

        // There are three layouts. With no tags, only the ID line is sent. With one tag, the ID
        // and that tag share one line through singleTagLine. With two or more, the ID line is
        // followed by a summary line from tagCountButton, which gets the kind, the ID text and the
        // full sorted list.
        int count = tags.size();
        if (count == 0) {
            // ID with no tags.
            player.displayClientMessage(ChatRegistry.idLine(idValue), false);
        } else if (count == 1) {
            // With a count of exactly 1, index 0 is the only tag.
            String tag = tags.get(0);
            MutableComponent tagValue = ChatRegistry.copy("item_tag", tag, Component.translatable("booklinggear.chat.copy.tag"));
            player.displayClientMessage(ChatRegistry.singleTagLine(idValue, tagValue), false);
        } else {
            player.displayClientMessage(ChatRegistry.idLine(idValue), false);
            MutableComponent countComp = ChatRegistry.tagCountButton("item_tag_count", "item", idText, tags);
            player.displayClientMessage(ChatRegistry.tagsSummaryLine(countComp), false);
        }
    }

    // Shared output formatting for targeted blocks.
    private static void printBlockInfo(LocalPlayer player, BlockState state) {
        // Only the Block is used, so different states of the same block give the same ID, name and
        // tags.
        Block block = state.getBlock();

        // Resolve the namespaced ID.
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(block);
        String idText = id != null ? id.toString() : Component.translatable("booklinggear.chat.unregistered").getString();

        // Prefer the block's item name, falling back to the block name.
        Item asItem = block.asItem();
        // A block with no item form gives AIR from asItem, so its name comes from block.getName
        // instead.
        Component name = asItem != Items.AIR ? asItem.getDescription() : block.getName();
        ChatRegistry.sendInfoHeader(player, Component.translatable("booklinggear.chat.header.block_info"), name);

        // Copyable block info first.
        MutableComponent idValue = ChatRegistry.copy("block_id", idText, Component.translatable("booklinggear.chat.copy.id"));

        // Capture block tags.
        List<String> tags = GetTagsCommand.getTags((Registry) BuiltInRegistries.BLOCK, block);

        // Same three-way layout as for items, but with block-prefixed copy keys and "block" as the
        // kind. The tags here come from GetTagsCommand.getTags on the block registry, not from a
        // stack.
        int count = tags.size();
        if (count == 0) {
            player.displayClientMessage(ChatRegistry.idLine(idValue), false);
        } else if (count == 1) {
            String tag = tags.get(0);
            MutableComponent tagValue = ChatRegistry.copy("block_tag", tag, Component.translatable("booklinggear.chat.copy.tag"));
            player.displayClientMessage(ChatRegistry.singleTagLine(idValue, tagValue), false);
        } else {
            player.displayClientMessage(ChatRegistry.idLine(idValue), false);
            MutableComponent countComp = ChatRegistry.tagCountButton("block_tag_count", "block", idText, tags);
            player.displayClientMessage(ChatRegistry.tagsSummaryLine(countComp), false);
        }

    }

    /**
     * Entities are identified by their EntityType, not the instance. So every entity of one type
     * prints the same ID, name and tags, and a custom name on a single entity is not shown.
     */
    private static void printEntityInfo(LocalPlayer player, Entity entity) {
        EntityType<?> type = entity.getType();
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(type);
        String idText = id != null ? id.toString() : Component.translatable("booklinggear.chat.unregistered").getString();

        Component name = type.getDescription();
        ChatRegistry.sendInfoHeader(player, Component.translatable("booklinggear.chat.header.entity_info"), name);

        MutableComponent idValue = ChatRegistry.copy("entity_id", idText, Component.translatable("booklinggear.chat.copy.id"));

        // Capture tags as copyable text.
        List<String> tags = GetTagsCommand.getTags((Registry) BuiltInRegistries.ENTITY_TYPE, type);

        // Same layout rule as blocks and items, with entity-prefixed copy keys and "entity" passed
        // as the kind to tagCountButton.
        int count = tags.size();
        if (count == 0) {
            player.displayClientMessage(ChatRegistry.idLine(idValue), false);
        } else if (count == 1) {
            String tag = tags.get(0);
            MutableComponent tagValue = ChatRegistry.copy("entity_tag", tag, Component.translatable("booklinggear.chat.copy.tag"));
            player.displayClientMessage(ChatRegistry.singleTagLine(idValue, tagValue), false);
        } else {
            player.displayClientMessage(ChatRegistry.idLine(idValue), false);
            MutableComponent countComp = ChatRegistry.tagCountButton("entity_tag_count", "entity", idText, tags);
            player.displayClientMessage(ChatRegistry.tagsSummaryLine(countComp), false);
        }
    }
}
