// Stand-in for Minecraft 1.21.1's ServerLinks (not the game's code): only what Bookling Gear calls.
package net.minecraft.server;

/** The links a server announces (the stand-in only has none). */
public final class ServerLinks {
    public static final ServerLinks EMPTY = new ServerLinks();

    private ServerLinks() {
    }
}
