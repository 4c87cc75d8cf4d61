// Stand-in for NeoForge 21.1's ClientPlayerNetworkEvent (not the loader's code): only what Bookling Gear uses.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.Connection;
import net.neoforged.bus.api.Event;

/** Posted on the game bus when the local player joins or leaves a world. */
public abstract class ClientPlayerNetworkEvent extends Event {
    /** The player has joined a world. */
    public static class LoggingIn extends ClientPlayerNetworkEvent {
        public LoggingIn(MultiPlayerGameMode controller, LocalPlayer player, Connection connection) {
        }
    }

    /** The player has left the world. */
    public static class LoggingOut extends ClientPlayerNetworkEvent {
        public LoggingOut(MultiPlayerGameMode controller, LocalPlayer player, Connection connection) {
        }
    }
}
