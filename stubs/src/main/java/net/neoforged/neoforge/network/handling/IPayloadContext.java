// Stand-in for NeoForge 21.1's IPayloadContext (not the loader's code): only what Bookling Gear calls.
package net.neoforged.neoforge.network.handling;

import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.world.entity.player.Player;

/** What a payload handler knows about the received payload. */
public interface IPayloadContext {
    /** The direction the payload travelled. */
    PacketFlow flow();

    /** The protocol phase it arrived in. */
    ConnectionProtocol protocol();

    /** The player of the connection; null during configuration. */
    Player player();
}
