// Stand-in for Minecraft 1.21.1's MultiPlayerGameMode (not the game's code): only what Bookling Gear calls.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;

/** The client's game-mode handler (type only beyond its constructor). */
public class MultiPlayerGameMode {
    public MultiPlayerGameMode(Minecraft minecraft, ClientPacketListener connection) {
    }
}
