// Stand-in for NeoForge 21.1's ClientCommandHandler (not the loader's code): runs the client-side commands.
package net.neoforged.neoforge.client;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;

/** Holds the dispatcher that RegisterClientCommandsEvent fills, and runs typed commands through it. */
public class ClientCommandHandler {
    private static final CommandDispatcher<CommandSourceStack> DISPATCHER = new CommandDispatcher<>();

    /** The client command dispatcher. */
    public static CommandDispatcher<CommandSourceStack> getDispatcher() {
        return DISPATCHER;
    }

    /**
     * Runs a command line given without its leading '/'. An unknown command or a syntax error is
     * shown in the chat as the game shows it, and gives false: the message in red, then a line with
     * up to ten characters of input before the failure, the rest of the input and {@code <--[HERE]}.
     * The source is null: the client commands read the player from Minecraft, as there is no
     * server side to run as.
     */
    public static boolean runCommand(String command) {
        try {
            DISPATCHER.execute(command, null);
            return true;
        } catch (CommandSyntaxException e) {
            ChatComponent chat = Minecraft.getInstance().gui.getChat();
            chat.addMessage(Component.literal(e.getRawMessage().getString()).withStyle(ChatFormatting.RED));
            if (e.getInput() != null && e.getCursor() >= 0) {
                int position = Math.min(e.getInput().length(), e.getCursor());
                chat.addMessage(Component.literal(position > 10 ? "..." : "").withStyle(ChatFormatting.GRAY)
                        .append(e.getInput().substring(Math.max(0, position - 10), position))
                        .append(Component.literal(e.getInput().substring(position)).withStyle(ChatFormatting.RED).withStyle(ChatFormatting.UNDERLINE))
                        .append(Component.translatable("command.context.here").withStyle(ChatFormatting.RED).withStyle(ChatFormatting.ITALIC)));
            }
            return false;
        }
    }
}
