// Stand-in for Minecraft 1.21.1's ReloadInstance (not the game's code): only what the stand-in's start uses.
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;

/** A running resource reload, shown by the loading overlay. */
public interface ReloadInstance {
    /** Completes when every listener has finished reloading. */
    CompletableFuture<?> done();
}
