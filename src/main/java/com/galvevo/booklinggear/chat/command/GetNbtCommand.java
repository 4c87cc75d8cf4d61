/*
 * Prints the NBT data of the held item, or of the block or entity under the crosshair, to the
 * local player's chat. register hangs a "getNbt" literal with "hand" and "look" children on a root
 * builder that the caller supplies, and the bare literal prints usage. Each handler reads the
 * player, level and hit target from the client Minecraft singleton, not from the command source,
 * and returns 0 when there is no player. The gathered tag goes to a type-specific print method.
 * That method flattens it through flattenNbt and sends either a no_nbt error or a header followed
 * by one copyable line per top-level key, all through ChatRegistry.
 */
package com.galvevo.booklinggear.chat.command;

import com.galvevo.booklinggear.chat.util.ChatRegistry;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

import org.jetbrains.annotations.Nullable;

public final class GetNbtCommand {

    // =============================================================
    // Registration
    // =============================================================

    static void register(LiteralArgumentBuilder<CommandSourceStack> root) {
        // A bare "/bg getNbt" runs the usage printer. The two child literals take no arguments and
        // each has its own handler.
        LiteralArgumentBuilder<CommandSourceStack> getNbt =
                Commands.literal("getNbt")
                        .executes(GetNbtCommand::executeGetNbtHelp)
                        .then(Commands.literal("hand").executes(GetNbtCommand::executeNbtHand))
                        .then(Commands.literal("look").executes(GetNbtCommand::executeNbtLooking));

        // Attaches the subtree to the caller's root, so this must run before the caller builds and
        // registers that root.
        root.then(getNbt);
    }

    // =============================================================
    // /bg getNbt (help)
    // =============================================================

    private static int executeGetNbtHelp(CommandContext<CommandSourceStack> ctx) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // Returns 0, which Brigadier counts as no success, when no local player exists, for
        // example outside a world.
        if (player == null) return 0;

        ChatRegistry.sendHeader(player,
                Component.translatable("booklinggear.chat.usage_header", "/bg getNbt"));
        ChatRegistry.sendCommandUsage(player, "/bg getNbt hand",
                Component.translatable("booklinggear.chat.usage.hand"));
        ChatRegistry.sendCommandUsage(player, "/bg getNbt look",
                Component.translatable("booklinggear.chat.usage.look"));
        return 1;
    }

    // =============================================================
    // Helpers
    // =============================================================

    private static ItemStack requireHeldItem(LocalPlayer player) {
        // The main hand is checked first, and the off hand only when the main hand is empty.
        ItemStack stack = player.getMainHandItem();
        if (stack.isEmpty()) {
            stack = player.getOffhandItem();
        }
        // Both hands are empty here. The error is already sent before ItemStack.EMPTY is returned,
        // so callers only test isEmpty and send nothing more.
        if (stack.isEmpty()) {
            ChatRegistry.sendError(player,
                    Component.translatable("booklinggear.chat.error.no_held_item"));
            return ItemStack.EMPTY;
        }
        return stack;
    }

    // =============================================================
    // /bg getNbt hand
    // =============================================================

    private static int executeNbtHand(CommandContext<CommandSourceStack> ctx) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null) return 0;

        ItemStack stack = requireHeldItem(player);
        if (stack.isEmpty()) return 0;

        printItemNbtInfo(player, stack);
        return 1;
    }

    // =============================================================
    // /bg getNbt look
    // =============================================================

    private static int executeNbtLooking(CommandContext<CommandSourceStack> ctx) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // The level is checked as well as the player, because the block branch below reads block
        // state and block entities from it.
        if (player == null || mc.level == null) return 0;

        // The crosshair target that the client already computed. Null or MISS means nothing is
        // targeted, so the command reports no_target and returns 0.
        HitResult hit = mc.hitResult;
        if (hit == null || hit.getType() == HitResult.Type.MISS) {
            ChatRegistry.sendError(player,
                    Component.translatable("booklinggear.chat.error.no_target"));
            return 0;
        }

        if (hit.getType() == HitResult.Type.BLOCK) {
            BlockHitResult bhr = (BlockHitResult) hit;
            BlockPos pos = bhr.getBlockPos();
            BlockState state = mc.level.getBlockState(pos);
            // Plain blocks such as stone have no block entity. For them beTag stays null,
            // flattenNbt returns an empty list and the print method reports no_nbt.
            BlockEntity be = mc.level.getBlockEntity(pos);
            // saveWithFullMetadata adds the block entity's id and position to its saved data, so
            // blocks with a block entity show at least those keys.
            CompoundTag beTag = be != null ? be.saveWithFullMetadata(mc.level.registryAccess()) : null;
            printBlockNbtInfo(player, state, beTag);
        } else if (hit.getType() == HitResult.Type.ENTITY) {
            EntityHitResult ehr = (EntityHitResult) hit;
            Entity entity = ehr.getEntity();
            printEntityNbtInfo(player, entity);
        } else {
            ChatRegistry.sendError(player,
                    Component.translatable("booklinggear.chat.error.invalid_target"));
        }

        // Returns 1 for every handled target, even when the print method ended up sending a no_nbt
        // error.
        return 1;
    }

    // =============================================================
    // NBT flattening + printing
    // =============================================================

    private static List<String> flattenNbt(@Nullable CompoundTag tag) {
        List<String> lines = new ArrayList<>();
        // Null and empty tags both give an empty list, and each caller treats that as "no NBT".
        if (tag == null || tag.isEmpty()) return lines;

        // The keys are copied into a list so they can be sorted, which gives a stable output
        // order. Sorting uses String natural order, so uppercase sorts first: "id" and "Count"
        // come out as "Count", then "id".
        List<String> keys = new ArrayList<>(tag.getAllKeys());
        Collections.sort(keys);

        for (String key : keys) {
            Tag value = tag.get(key);
            // Only top-level keys are split into lines. A nested compound or list is rendered
            // whole by Tag.toString as one SNBT string.
            String valueStr = value != null ? value.toString() : "null";
            lines.add(key + " = " + valueStr);
        }
        return lines;
    }

    private static void printItemNbtInfo(LocalPlayer player, ItemStack stack) {
        Item item = stack.getItem();
        // The header shows the item type's description, not any custom name on the stack.
        Component name = item.getDescription();

        Minecraft mc = Minecraft.getInstance();
        // Serialising a stack needs the level's registry access, so without a level only an error
        // is sent.
        if (mc.level == null) {
            ChatRegistry.sendError(player,
                    Component.translatableWithFallback(
                            "booklinggear.chat.error.nbt_outside_world",
                            "NBT is not available outside a world."));
            return;
        }

        net.minecraft.nbt.Tag tag =
                stack.saveOptional(mc.level.registryAccess());

        // The serialised stack is read as a compound so its sections can be inspected by key.
        CompoundTag full = (CompoundTag) tag;

        CompoundTag nbtToShow;
        // Shows the "components" compound first, then a "tag" compound if present. Otherwise it
        // shows the whole serialised stack: for a stack saved as {count:1,id:"minecraft:stone"}
        // the lines are count = 1 and id = "minecraft:stone".
        if (full.contains("components", Tag.TAG_COMPOUND)) {
            nbtToShow = full.getCompound("components");
        } else if (full.contains("tag", Tag.TAG_COMPOUND)) {
            nbtToShow = full.getCompound("tag");
        } else {
            nbtToShow = full;
        }

        List<String> lines = flattenNbt(nbtToShow);
        // An empty chosen section gives one no_nbt error naming the item, and no header.
        if (lines.isEmpty()) {
            ChatRegistry.sendError(player,
                    Component.translatable("booklinggear.chat.error.no_nbt", name));
            return;
        }

        ChatRegistry.sendInfoHeader(player,
                Component.translatable("booklinggear.chat.header.item_nbt"),
                name);

        // Every entry goes through ChatRegistry.copy with the same "nbt_entry" id and hover label,
        // behind a gray bullet. Passing false to displayClientMessage puts the line in chat, not
        // the action bar.
        for (String text : lines) {
            MutableComponent valueComp = ChatRegistry.copy(
                    "nbt_entry",
                    text,
                    Component.translatable("booklinggear.chat.copy.nbt"));

            MutableComponent line = Component.literal("  - ")
                    .withStyle(ChatFormatting.GRAY)
                    .append(valueComp);
            player.displayClientMessage(line, false);
        }
    }


    private static void printBlockNbtInfo(LocalPlayer player, BlockState state,
                                          @Nullable CompoundTag blockTag) {
        Block block = state.getBlock();
        Item asItem = block.asItem();
        // Uses the block's item description when it has an item form. Blocks whose asItem is AIR
        // fall back to the block's own name.
        Component name =
                asItem != net.minecraft.world.item.Items.AIR
                        ? asItem.getDescription()
                        : block.getName();

        // blockTag is null when the targeted block had no block entity, and that leads to the
        // no_nbt error below.
        List<String> lines = flattenNbt(blockTag);
        if (lines.isEmpty()) {
            ChatRegistry.sendError(player,
                    Component.translatable("booklinggear.chat.error.no_nbt", name));
            return;
        }

        ChatRegistry.sendInfoHeader(player,
                Component.translatable("booklinggear.chat.header.block_nbt"),
                name);

        for (String text : lines) {
            MutableComponent valueComp = ChatRegistry.copy(
                    "nbt_entry",
                    text,
                    Component.translatable("booklinggear.chat.copy.nbt"));

            MutableComponent line = Component.literal("  - ")
                    .withStyle(ChatFormatting.GRAY)
                    .append(valueComp);
            player.displayClientMessage(line, false);
        }
    }


    private static void printEntityNbtInfo(LocalPlayer player, Entity entity) {
        EntityType<?> type = entity.getType();
        Component name = type.getDescription();

        // saveWithoutId writes the entity's data into the new tag and leaves out the type id key.
        // The entity is the client's copy from the hit result, so values are only what the client
        // holds.
        CompoundTag nbt = new CompoundTag();
        entity.saveWithoutId(nbt);

        List<String> lines = flattenNbt(nbt);
        if (lines.isEmpty()) {
            ChatRegistry.sendError(player,
                    Component.translatable("booklinggear.chat.error.no_nbt", name));
            return;
        }

        ChatRegistry.sendInfoHeader(player,
                Component.translatable("booklinggear.chat.header.entity_nbt"),
                name);

        // Uses the same gray-bullet, copy-entry layout as the item and block printers.
        for (String text : lines) {
            MutableComponent valueComp = ChatRegistry.copy(
                    "nbt_entry",
                    text,
                    Component.translatable("booklinggear.chat.copy.nbt"));

            MutableComponent line = Component.literal("  - ")
                    .withStyle(ChatFormatting.GRAY)
                    .append(valueComp);
            player.displayClientMessage(line, false);
        }
    }

}
