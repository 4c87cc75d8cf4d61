// Stand-in for NeoForge 21.1's ClientCommandHandler (not the loader's code): runs the client-side commands.
package net.neoforged.neoforge.client;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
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
     * shown in red in the chat and gives false. The source is null: the client commands read the
     * player from Minecraft, as there is no server side to run as.
     */
    public static boolean runCommand(String command) {
        try {
            DISPATCHER.execute(command, null);
            return true;
        } catch (CommandSyntaxException e) {
            Minecraft.getInstance().gui.getChat().addMessage(Component.literal(e.getMessage()).withStyle(ChatFormatting.RED));
            return false;
        }
    }
}
