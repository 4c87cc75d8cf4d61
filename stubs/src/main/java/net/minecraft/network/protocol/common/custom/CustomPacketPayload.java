// Stand-in for Minecraft 1.21.1's CustomPacketPayload (not the game's code): only what Bookling Gear calls.
package net.minecraft.network.protocol.common.custom;

import net.minecraft.resources.ResourceLocation;

/** The payload of a mod's custom packet. */
public interface CustomPacketPayload {
    Type<? extends CustomPacketPayload> type();

    /** The id of a kind of payload. */
    record Type<T extends CustomPacketPayload>(ResourceLocation id) {
    }
}
