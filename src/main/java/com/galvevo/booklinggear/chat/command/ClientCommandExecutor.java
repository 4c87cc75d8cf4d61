/*
 * Builds the client-side /bg command tree when the client command registration event fires. The
 * getId, getNbt and getTags subtrees are attached to one root literal by their own classes, and
 * the root is then registered with the event's dispatcher. Typing /bg with nothing after it runs
 * executeRootHelp. That prints a header, one usage line per subcommand form and a closing tip to
 * the local player's chat. All shown text comes from translation keys, so the wording lives in
 * language files rather than here.
 */
package com.galvevo.booklinggear.chat.command;

import com.galvevo.booklinggear.chat.util.ChatRegistry;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;

/**
 * Registers the mod's client commands.
 *
 * <p>The root command owns help/usage output and delegates registration to
 * the subcommand classes.
 */
@EventBusSubscriber(modid = "booklinggear", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.GAME)
public final class ClientCommandExecutor {

    /**
     * Registers {@code /bg}, including nested id, NBT, and tag helpers.
     */
    @SubscribeEvent
    public static void onRegisterClientCommands(RegisterClientCommandsEvent event) {
        // The root's own handler only runs for a bare /bg; Brigadier sends any longer input to the
        // child nodes added below.
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("bg")
            .executes(ClientCommandExecutor::executeRootHelp);

        // Get the command build context
        CommandBuildContext ctx = event.getBuildContext();

        // Register subcommands
        GetIdCommand.register(root, ctx);
        // Every subtree is attached before the dispatcher's register call, because register builds
        // the node from the builder as it stands then. Unlike the other two, getNbt is given no
        // build context.
        GetNbtCommand.register(root);
        GetTagsCommand.register(root, ctx);

        // Register the root command
        event.getDispatcher().register(root);
    }

    /**
     * Returns 0 and prints nothing when there is no local player; otherwise it returns 1 after the
     * whole panel is shown.
     */
    private static int executeRootHelp(CommandContext<CommandSourceStack> ctx) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null) return 0;

        // Show a header for the command help panel.
        ChatRegistry.sendHeader(player, Component.translatable("booklinggear.chat.header.commands"));

        // Render the command list.
        ChatRegistry.sendCommandUsage(player, "/bg getId hand", Component.translatable("booklinggear.chat.help.id_hand"));
        // The getId strings here match the literals registered in GetIdCommand, so renaming a
        // subcommand there means editing these lines too.
        ChatRegistry.sendCommandUsage(player, "/bg getId look", Component.translatable("booklinggear.chat.help.id_look"));
        ChatRegistry.sendCommandUsage(player, "/bg getId item <item>", Component.translatable("booklinggear.chat.help.id_item"));
        ChatRegistry.sendCommandUsage(player, "/bg getNbt hand", Component.translatable("booklinggear.chat.help.nbt_hand"));
        ChatRegistry.sendCommandUsage(player, "/bg getNbt look", Component.translatable("booklinggear.chat.help.nbt_look"));
        ChatRegistry.sendCommandUsage(player, "/bg getTags hand", Component.translatable("booklinggear.chat.help.tags_hand"));
        ChatRegistry.sendCommandUsage(player, "/bg getTags look", Component.translatable("booklinggear.chat.help.tags_look"));
        ChatRegistry.sendCommandUsage(player, "/bg getTags item <item>", Component.translatable("booklinggear.chat.help.tags_item"));

        // Provide a small hint about copyable lines in the panel.
        MutableComponent tip = Component.translatable("booklinggear.chat.tip")
            .withStyle(ChatFormatting.WHITE)
            .append(Component.translatable("booklinggear.chat.tip.copy").withStyle(ChatFormatting.GRAY));

        // Passing false as the second argument sends the tip to the chat log instead of the action
        // bar.
        player.displayClientMessage(tip, false);
        return 1;
    }
}
