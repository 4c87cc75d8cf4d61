package com.galvevo.booklinggear.chat.command;

import com.galvevo.booklinggear.chat.util.ChatRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityPlayerSP;
import net.minecraft.command.CommandBase;
import net.minecraft.command.CommandException;
import net.minecraft.command.ICommandSender;
import net.minecraft.command.WrongUsageException;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityList;
import net.minecraft.init.Items;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.TextComponentString;
import net.minecraft.util.text.TextComponentTranslation;
import net.minecraft.util.text.TextFormatting;
import net.minecraftforge.client.IClientCommand;
import net.minecraftforge.fml.common.registry.ForgeRegistries;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;
import net.minecraftforge.oredict.OreDictionary;

/**
 * {@code /bg} root command dispatcher.
 *
 * <p>The root command groups inspection helpers under the subcommands {@code getId},
 * {@code getNbt} and {@code getTags}.
 */
@SideOnly(Side.CLIENT)
public final class BooklingCommand extends CommandBase implements IClientCommand {

    /**
     * Subcommand key used for block, entity, and item identifiers.
     */
    private static final String GET_ID = "getId";

    /**
     * Subcommand key used for NBT rendering.
     */
    private static final String GET_NBT = "getNbt";

    /**
     * Subcommand key used for tags and OreDictionary names.
     */
    private static final String GET_TAGS = "getTags";

    /**
     * Static tab-completion candidates for the root command node.
     */
    private static final List<String> ROOT_OPERATIONS = Arrays.asList(
            GET_ID,
            GET_NBT,
            GET_TAGS);

    /**
     * Static tab-completion candidates for subcommands that accept a generic target selector.
     */
    private static final List<String> STANDARD_TARGETS = Arrays.asList("hand", "look", "item");

    /**
     * Static tab-completion candidates for {@code getNbt}, which has no item-registry lookup target.
     */
    private static final List<String> NBT_TARGETS = Arrays.asList("hand", "look");

    /**
     * Returns the root slash command name.
     *
     * @return {@code "bg"} for Booklinggear
     */
    @Override
    public String func_71517_b() {
        return "bg";
    }

    /**
     * Returns no slash aliases for the root dispatcher.
     *
     * @return an empty alias list
     */
    @Override
    public List<String> func_71514_a() {
        return Collections.emptyList();
    }

    /**
     * Returns the generic usage summary shown when subcommand parsing cannot continue.
     *
     * @param sender client-visible sender, unused because usage text is constant
     * @return compact root usage string
     */
    @Override
    public String func_71518_a(final ICommandSender sender) {
        return "/bg <getId|getNbt|getTags>";
    }

    /**
     * Allows command execution regardless of permission level.
     *
     * @return permissive zero permission level
     */
    @Override
    public int func_82362_a() {
        // Level 0 lets any sender run the command.
        return 0;
    }

    /**
     * Disables chat-prefix execution; the command must be typed with the slash.
     *
     * @param sender sender attempting to use the command
     * @param message raw chat message, unused
     * @return {@code false}
     */
    @Override
    public boolean allowUsageWithoutPrefix(final ICommandSender sender, final String message) {
        // Returning false means the command runs only when typed with the leading slash.
        return false;
    }

    /**
     * Dispatches a {@code /bg} invocation after normalizing the operation and validating arguments.
     *
     * <p>Subcommand handlers send their own output.
     *
     * @param server current server, unused because all work runs client-side
     * @param sender command sender supplied by vanilla, unused after usage selection
     * @param args operation and optional target/filter arguments
     * @throws CommandException if the command cannot be dispatched
     */
    @Override
    public void func_184881_a(final MinecraftServer server, final ICommandSender sender, final String[] args) throws CommandException {
        final EntityPlayerSP player = Minecraft.func_71410_x().field_71439_g;
        // Every handler writes to the local player, so the command is refused when no client
        // player exists.
        if (player == null) throw new CommandException("booklinggear.chat.error.no_client_world");
        // A bare `/bg` prints the full help list instead of a usage error.
        if (args.length == 0) {
            sendRootHelp(player);
            return;
        }

        final String operation = normalizeOperation(args[0]);
        // Only the exact, case-sensitive keys are accepted; anything else reports the root usage.
        if (operation == null) throw new WrongUsageException(func_71518_a(sender));
        // A known operation with no target prints that operation's selector list.
        if (args.length == 1) {
            sendOperationHelp(player, operation);
            return;
        }

        final String target = args[1];
        if (GET_ID.equals(operation)) {
            // This check must run before validateArguments, which rejects "item" with only two
            // arguments; without it, `/bg getId item` would throw a usage error instead of
            // printing the item help.
            if ("item".equals(target) && args.length == 2) {
                sendItemHelp(player, GET_ID);
                return;
            }
            validateArguments(operation, target, args.length);
            GetIdCommand.executeId(player, target, args);
        } else if (GET_NBT.equals(operation)) {
            // getNbt has no item-help shortcut; `/bg getNbt item` falls through to validation and
            // throws its usage message.
            validateArguments(operation, target, args.length);
            GetNbtCommand.executeNbt(player, target);
        } else {
            if ("item".equals(target) && args.length == 2) {
                sendItemHelp(player, GET_TAGS);
                return;
            }
            validateArguments(operation, target, args.length);
            GetTagsCommand.executeTags(player, target, args);
        }
    }

    /**
     * Maps primary operation names to the supported command operation.
     *
     * @param operation player-supplied operation token
     * @return normalized {@code getId}, {@code getNbt}, or {@code getTags}, or {@code null}
     */
    private static @Nullable String normalizeOperation(final String operation) {
        if (GET_ID.equals(operation)) return GET_ID;
        if (GET_NBT.equals(operation)) return GET_NBT;
        if (GET_TAGS.equals(operation)) return GET_TAGS;
        return null;
    }

    /**
     * Performs the lightweight shape checks that every subcommand relies on.
     *
     * <p>{@code hand} and {@code look} take no further arguments; {@code item} takes an item id and
     * optional metadata.
     *
     * @param operation normalized subcommand
     * @param target first target token
     * @param argumentCount total argument count, including the subcommand
     * @throws WrongUsageException if the argument shape is invalid
     */
    private static void validateArguments(final String operation, final String target, final int argumentCount) throws WrongUsageException {
        if (GET_NBT.equals(operation)) {
            // getNbt accepts only hand or look with nothing after it.
            if (!(("hand".equals(target) || "look".equals(target)) && argumentCount == 2)) {
                throw new WrongUsageException("/bg getNbt <hand|look>");
            }
            return;
        }

        // The target is checked before the argument count, so an unknown target gets the same
        // usage message at any length.
        if (!("hand".equals(target) || "look".equals(target) || "item".equals(target))) {
            throw new WrongUsageException(GET_ID.equals(operation)
                    ? "/bg getId <hand|look|item> [namespace:item] [metadata]"
                    : "/bg getTags <hand|look|item> [namespace:item] [metadata]");
        }
        // argumentCount includes the operation, so "item" needs 3 or 4 tokens: `/bg getId item
        // minecraft:stone 2` gives args {getId, item, minecraft:stone, 2}, length 4. hand and look
        // need exactly 2.
        final boolean valid = "item".equals(target) ? (argumentCount == 3 || argumentCount == 4) : argumentCount == 2;
        if (!valid) {
            throw new WrongUsageException(GET_ID.equals(operation)
                    ? "/bg getId <hand|look|item> [namespace:item] [metadata]"
                    : "/bg getTags <hand|look|item> [namespace:item] [metadata]");
        }
    }

    /**
     * Opens a tag report for a clicked tag component.
     *
     * <p>Delegates to {@link GetTagsCommand}.
     *
     * @param player local player
     * @param kind expanded tag header
     * @param targetId target item id
     */
    @Deprecated
    public static void showTagsFromClick(final EntityPlayerSP player, final String kind, final ResourceLocation targetId) {
        // This delegates to GetTagsCommand with the same arguments.
        GetTagsCommand.showTagsFromClick(player, kind, targetId);
    }

    /**
     * Returns the command-relevant held item, preferring the main hand.
     *
     * <p>An empty main hand causes an off-hand fallback. A fully empty pair still produces a localized
     * error.
     *
     * @param player player whose hands are queried
     * @return the held stack, or {@link ItemStack#field_190927_a} when both hands are empty
     */
    static ItemStack requireHeldItem(final EntityPlayerSP player) {
        ItemStack stack = player.func_184614_ca();
        // An empty main hand falls back to the off hand; a held main-hand item always wins.
        if (stack.func_190926_b()) stack = player.func_184592_cb();
        // The error is sent here and the empty stack is still returned, so callers must check
        // isEmpty and stop without sending a second message.
        if (stack.func_190926_b()) {
            ChatRegistry.sendError(player, new TextComponentTranslation("booklinggear.chat.error.no_held_item"));
        }
        return stack;
    }

    /**
     * Resolves a requested {@code /bg getId item} or {@code /bg getTags item} argument to a stack.
     *
     * <p>Invalid ids, unknown items and empty stacks are rejected with a localized error.
     *
     * @param player player receiving any error message
     * @param rawId registry id supplied by the player
     * @param metadata item metadata supplied by the player
     * @return stack for the requested item, or {@link ItemStack#field_190927_a} on failure
     */
    static ItemStack requestedItem(final EntityPlayerSP player, final String rawId, final int metadata) {
        final ResourceLocation id;
        // Any runtime failure while parsing the id becomes a localized chat error instead of
        // escaping the command as an exception.
        try {
            id = new ResourceLocation(rawId);
        } catch (final RuntimeException exception) {
            ChatRegistry.sendError(player, new TextComponentTranslation("booklinggear.chat.error.invalid_item_id", rawId));
            return ItemStack.field_190927_a;
        }

        final Item item = ForgeRegistries.ITEMS.getValue(id);
        // Both null and air count as an unknown id, so no air stack is ever built from a
        // player-supplied id.
        if (item == null || item == Items.field_190931_a) {
            ChatRegistry.sendError(player, new TextComponentTranslation("booklinggear.chat.error.unknown_item", id.toString()));
            return ItemStack.field_190927_a;
        }
        final ItemStack stack = new ItemStack(item, 1, metadata);
        // This catches a stack that still reports empty after the item check passed; the player
        // gets an error and no stack is returned.
        if (stack.func_190926_b()) {
            ChatRegistry.sendError(player, new TextComponentTranslation("booklinggear.chat.error.empty_item"));
            return ItemStack.field_190927_a;
        }
        return stack;
    }

    /**
     * Reads the client's current block or entity crosshair hit.
     *
     * <p>Miss results are rejected with one localized message.
     *
     * @param player player receiving an error message if no target is hit
     * @return non-miss ray-trace result, or {@code null}
     */
    static @Nullable RayTraceResult requireHit(final EntityPlayerSP player) {
        final RayTraceResult hit = Minecraft.func_71410_x().field_71476_x;
        // A null hit and a MISS are treated alike and produce one no-target message.
        if (hit == null || hit.field_72313_a == RayTraceResult.Type.MISS) {
            ChatRegistry.sendError(player, new TextComponentTranslation("booklinggear.chat.error.no_target"));
            return null;
        }
        return hit;
    }

    /**
     * Converts a looked-at block state into its pickup stack, including metadata when Forge can
     * represent it as item metadata.
     *
     * @param state live block state from the world
     * @return pickup stack for the block, or {@link ItemStack#field_190927_a}
     */
    static ItemStack blockStack(final IBlockState state) {
        final Block block = state.func_177230_c();
        // The item metadata comes from the block state itself, so variants of one block resolve to
        // distinct stacks.
        return blockStack(block, block.func_180651_a(state));
    }

    /**
     * Converts a block registry object and metadata into its pickup stack.
     *
     * @param block registry block
     * @param metadata block metadata to preserve as item metadata
     * @return pickup stack for the block, or {@link ItemStack#field_190927_a}
     */
    static ItemStack blockStack(final Block block, final int metadata) {
        final Item item = Item.func_150898_a(block);
        // Blocks with no item form give an empty stack, which blockDisplayName uses to fall back
        // to the block's own name.
        return item == null || item == Items.field_190931_a ? ItemStack.field_190927_a : new ItemStack(item, 1, metadata);
    }

    /**
     * Creates a plain stack display name without applying the item's rarity color.
     *
     * @param stack stack to name
     * @return raw display-name component
     */
    static ITextComponent itemName(final ItemStack stack) {
        // A plain string component is used so no rarity colour is applied to the name.
        return new TextComponentString(stack.func_77973_b().func_77653_i(stack));
    }

    /**
     * Produces a readable block fallback name when the player is looking at a block without an item form.
     *
     * @param block block targeted by the ray trace
     * @return localized display name
     */
    static ITextComponent blockName(final Block block) {
        return new TextComponentString(block.func_149732_F());
    }

    /**
     * Displays a block by its item stack when possible, falling back to the block's own name.
     *
     * @param state block state targeted by the UI
     * @return localized component suitable for header text
     */
    static ITextComponent blockDisplayName(final IBlockState state) {
        final Block block = state.func_177230_c();
        final ItemStack stack = blockStack(state);
        // An empty stack means the block has no item form, so its block name is shown instead.
        return stack.func_190926_b() ? blockName(block) : itemName(stack);
    }

    /**
     * Looks up an entity's localized name, falling back to Minecraft's generic entity label.
     *
     * @param entity targeted entity
     * @return translated display-name component for diagnostics
     */
    static ITextComponent entityTypeName(final Entity entity) {
        final String translationName = EntityList.func_75621_b(entity);
        // An entity with no registered translation name uses the "entity.generic.name" key.
        return new TextComponentTranslation("entity." + (translationName == null ? "generic" : translationName) + ".name");
    }

    /**
     * Resolves and sorts raw OreDictionary names for tag reports.
     *
     * @param stack stack whose OreDictionary names should be listed
     * @return sorted raw OreDictionary names, empty when no names are registered
     */
    static List<String> oreNames(final ItemStack stack) {
        final int[] ids = OreDictionary.getOreIDs(stack);
        final List<String> names = new ArrayList<>(ids.length);
        // An empty id array yields an empty list; names are sorted so reports list them in a
        // stable order.
        for (final int id : ids) names.add(OreDictionary.getOreName(id));
        Collections.sort(names);
        return names;
    }

    /**
     * Encodes a metadata-qualified tag section header.
     *
     * @param base human-readable section/tag name
     * @param metadata metadata used for the ingredient query
     * @return encoded internal kind such as {@code mod:tag@1}
     */
    static String metadataKind(final String base, final int metadata) {
        // For example, base "ingotIron" and metadata 3 give "ingotIron@3". baseKind and parseKind
        // split at the first '@', so a base containing '@' would not round-trip.
        return base + "@" + metadata;
    }

    /**
     * Strips the metadata suffix from an encoded tag section key.
     *
     * @param kind encoded tag section name
     * @return base kind before any {@code @metadata} suffix
     */
    static String baseKind(final String kind) {
        // Only the first '@' is treated as the divider; a kind without one is returned unchanged.
        final int divider = kind.indexOf('@');
        return divider < 0 ? kind : kind.substring(0, divider);
    }

    /**
     * Splits an encoded kind into its base kind and metadata.
     *
     * <p>A missing or unparsable metadata suffix yields metadata {@code 0}.
     *
     * @param kind encoded tag section name
     * @return normalized kind/metadata pair
     */
    static KindAndMetadata parseKind(final String kind) {
        final int divider = kind.indexOf('@');
        // A missing suffix, an empty suffix ("x@") and a non-numeric one ("x@abc") all yield
        // metadata 0, so kind "x" and "x@0" parse to the same pair.
        if (divider < 0) return new KindAndMetadata(kind, 0);
        final String base = kind.substring(0, divider);
        int metadata = 0;
        try {
            metadata = Integer.parseInt(kind.substring(divider + 1));
        } catch (final NumberFormatException ignored) {
            // Unparsable metadata stays 0.
        }
        return new KindAndMetadata(base, metadata);
    }

    /**
     * Prints the root help listing every subcommand.
     *
     * @param player recipient of the help output
     */
    private static void sendRootHelp(final EntityPlayerSP player) {
        ChatRegistry.sendHeader(player, new TextComponentTranslation("booklinggear.chat.header.commands"));
        ChatRegistry.sendCommandUsage(player, "/bg getId hand", new TextComponentTranslation("booklinggear.chat.help.id_hand"));
        ChatRegistry.sendCommandUsage(player, "/bg getId look", new TextComponentTranslation("booklinggear.chat.help.id_look"));
        ChatRegistry.sendCommandUsage(player, "/bg getId item <item> [metadata]", new TextComponentTranslation("booklinggear.chat.help.id_item"));
        ChatRegistry.sendCommandUsage(player, "/bg getNbt hand", new TextComponentTranslation("booklinggear.chat.help.nbt_hand"));
        ChatRegistry.sendCommandUsage(player, "/bg getNbt look", new TextComponentTranslation("booklinggear.chat.help.nbt_look"));
        ChatRegistry.sendCommandUsage(player, "/bg getTags hand", new TextComponentTranslation("booklinggear.chat.help.tags_hand"));
        ChatRegistry.sendCommandUsage(player, "/bg getTags look", new TextComponentTranslation("booklinggear.chat.help.tags_look"));
        ChatRegistry.sendCommandUsage(player, "/bg getTags item <item> [metadata]", new TextComponentTranslation("booklinggear.chat.help.tags_item"));
        player.func_145747_a(ChatRegistry.colored(new TextComponentTranslation("booklinggear.chat.tip"), TextFormatting.WHITE)
                .func_150257_a(ChatRegistry.colored(new TextComponentTranslation("booklinggear.chat.tip.copy"), TextFormatting.GRAY)));
    }

    /**
     * Prints a compact usage block for an operation called without the required selector argument.
     *
     * @param player recipient of the usage output
     * @param operation normalized operation
     */
    private static void sendOperationHelp(final EntityPlayerSP player, final String operation) {
        final String base = "/bg " + operation;
        ChatRegistry.sendHeader(player, new TextComponentTranslation("booklinggear.chat.usage_header", base));
        ChatRegistry.sendCommandUsage(player, base + " hand", new TextComponentTranslation("booklinggear.chat.usage.hand"));
        ChatRegistry.sendCommandUsage(player, base + " look", new TextComponentTranslation("booklinggear.chat.usage.look"));
        // getNbt has no item selector, matching validateArguments and NBT_TARGETS.
        if (!GET_NBT.equals(operation)) {
            ChatRegistry.sendCommandUsage(player, base + " item <item> [metadata]", new TextComponentTranslation("booklinggear.chat.usage.item"));
        }
    }

    /**
     * Prints the localized explicit-item usage block displayed when {@code /bg getId item} or
     * {@code /bg getTags item} is submitted without a registry id.
     *
     * @param player recipient of the usage output
     * @param operation {@code getId} or {@code getTags}
     */
    private static void sendItemHelp(final EntityPlayerSP player, final String operation) {
        // Any operation other than getId is shown as getTags.
        final String commandName = GET_ID.equals(operation) ? GET_ID : GET_TAGS;
        ChatRegistry.sendHeader(player, new TextComponentTranslation("booklinggear.chat.usage_header", "/bg " + commandName + " item"));
        final ITextComponent usage = ChatRegistry.colored(new TextComponentTranslation("booklinggear.chat.usage"), TextFormatting.WHITE)
                .func_150257_a(ChatRegistry.copy("cmd_" + commandName + "_item_usage",
                        "/bg " + commandName + " item <item> [metadata]",
                        new TextComponentTranslation("booklinggear.chat.copy.command")))
                .func_150257_a(ChatRegistry.colored(".", TextFormatting.WHITE));
        player.func_145747_a(usage);
        player.func_145747_a(ChatRegistry.colored(new TextComponentTranslation("booklinggear.chat.example"), TextFormatting.WHITE)
                .func_150257_a(ChatRegistry.copy("cmd_" + commandName + "_item_example",
                        "/bg " + commandName + " item minecraft:diamond_sword",
                        new TextComponentTranslation("booklinggear.chat.copy.command")))
                .func_150257_a(ChatRegistry.colored(".", TextFormatting.WHITE)));
    }

    /**
     * Offers tab completion for the root command, the target selectors, and registry item ids after
     * {@code item}.
     *
     * @param server current server, unused
     * @param sender command sender, unused
     * @param args in-progress argument tokens
     * @param targetPos looked-at block position supplied by vanilla, unused
     * @return prefix-filtered completion candidates
     */
    @Override
    public List<String> func_184883_a(final MinecraftServer server, final ICommandSender sender, final String[] args, @Nullable final BlockPos targetPos) {
        if (args.length == 1) return func_175762_a(args, ROOT_OPERATIONS);
        if (args.length == 2) {
            final String operation = normalizeOperation(args[0]);
            // An unknown operation matches neither branch and falls through to an empty list.
            if (GET_NBT.equals(operation)) return func_175762_a(args, NBT_TARGETS);
            if (GET_ID.equals(operation) || GET_TAGS.equals(operation)) return func_175762_a(args, STANDARD_TARGETS);
        }
        // Registry ids are offered only for the third token after "item"; the metadata position
        // gets no candidates.
        if (args.length == 3 && (GET_ID.equals(normalizeOperation(args[0])) || GET_TAGS.equals(normalizeOperation(args[0]))) && "item".equals(args[1])) {
            return func_175762_a(args, ForgeRegistries.ITEMS.getKeys());
        }
        return Collections.emptyList();
    }

    /**
     * Pairing of an expanded tag name and optional metadata qualifier.
     */
    static final class KindAndMetadata {
        /**
         * Human-readable expanded tag name.
         */
        final String kind;

        /**
         * Metadata qualifier, or {@code 0} for kinds without metadata.
         */
        final int metadata;

        /**
         * Creates one normalized kind/metadata pair.
         *
         * @param kind expanded tag name
         * @param metadata metadata qualifier
         */
        private KindAndMetadata(final String kind, final int metadata) {
            this.kind = kind;
            this.metadata = metadata;
        }
    }
}
