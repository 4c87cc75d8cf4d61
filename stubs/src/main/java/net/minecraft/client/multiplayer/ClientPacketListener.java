// Stand-in for Minecraft 1.21.1's ClientPacketListener (not the game's code): only what Bookling Gear calls.
package net.minecraft.client.multiplayer;

import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.client.ClientCommandHandler;

import org.jetbrains.annotations.Nullable;

/** The client side of a play connection; the stand-in has no server, so packets go nowhere. */
public class ClientPacketListener {
    private final RegistryAccess.Frozen registryAccess;

    public ClientPacketListener(Minecraft minecraft, Connection connection, CommonListenerCookie cookie) {
        this.registryAccess = cookie.receivedRegistries();
    }

    public RegistryAccess.Frozen registryAccess() {
        return registryAccess;
    }

    /** The level the server put the player in (none in the stand-in). */
    @Nullable
    public ClientLevel getLevel() {
        return null;
    }

    /** The dimensions the server has (none in the stand-in). */
    public Set<ResourceKey<Level>> levels() {
        return Set.of();
    }

    public void send(Packet<?> packet) {
    }

    /**
     * Runs a command without signed arguments, as clicked chat does: NeoForge's client commands
     * first; the stand-in has no server for any other command. Returns true (it is allowed).
     */
    public boolean sendUnsignedCommand(String command) {
        ClientCommandHandler.runCommand(command);
        return true;
    }

    public void close() {
    }
}
