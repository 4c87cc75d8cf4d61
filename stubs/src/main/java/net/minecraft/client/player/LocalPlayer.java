// Stand-in for Minecraft 1.21.1's LocalPlayer (not the game's code): only what Bookling Gear calls.
package net.minecraft.client.player;

import net.minecraft.client.ClientRecipeBook;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.stats.StatsCounter;
import net.minecraft.world.entity.player.Player;
import net.neoforged.launcher.game.Console;

/** The client's own player: its connection and the messages it is shown. */
public class LocalPlayer extends Player {
    public final ClientPacketListener connection;
    public Input input;
    private final Minecraft minecraft;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, ClientPacketListener connection, StatsCounter stats,
                       ClientRecipeBook recipeBook, boolean wasShiftKeyDown, boolean wasSprinting) {
        super(level);
        this.minecraft = minecraft;
        this.connection = connection;
    }

    @Override
    public void closeContainer() {
        clientSideCloseContainer();
    }

    /** Closes the open container on the client only. */
    public void clientSideCloseContainer() {
        super.closeContainer();
    }

    /** Shows a message in chat, or above the hotbar (printed to the console) when {@code actionBar}. */
    public void displayClientMessage(Component message, boolean actionBar) {
        if (actionBar) Console.print(message.getString()); else minecraft.gui.getChat().addMessage(message);
    }

    /** Shows a system message in chat. */
    public void sendSystemMessage(Component message) {
        minecraft.gui.getChat().addMessage(message);
    }
}
