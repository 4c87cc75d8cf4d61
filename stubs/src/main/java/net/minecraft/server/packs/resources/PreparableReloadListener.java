// Stand-in for Minecraft 1.21.1's PreparableReloadListener (not the game's code): only what Bookling Gear calls.
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.util.profiling.ProfilerFiller;

/**
 * Takes part in a resource reload: prepares on the background executor, waits at the barrier
 * until every listener has prepared, then applies on the game executor.
 */
@FunctionalInterface
public interface PreparableReloadListener {
    CompletableFuture<Void> reload(PreparationBarrier preparationBarrier, ResourceManager resourceManager,
                                   ProfilerFiller preparationsProfiler, ProfilerFiller reloadProfiler,
                                   Executor backgroundExecutor, Executor gameExecutor);

    /** Completes when every listener of the reload has finished preparing. */
    interface PreparationBarrier {
        <T> CompletableFuture<T> wait(T backgroundResult);
    }
}
