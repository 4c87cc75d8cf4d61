// Stand-in for Minecraft 1.21.1's Connection (not the game's code): only what Bookling Gear calls.
package net.minecraft.network;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;

import org.jetbrains.annotations.Nullable;

/** A network connection; the stand-in has no server, so sent packets go nowhere. */
public class Connection {
    public Connection(PacketFlow receiving) {
    }

    public void send(Packet<?> packet) {
        send(packet, null);
    }

    public void send(Packet<?> packet, @Nullable PacketSendListener sendListener) {
    }
}
