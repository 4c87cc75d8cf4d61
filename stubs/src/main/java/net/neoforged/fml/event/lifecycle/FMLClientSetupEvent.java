// Stand-in for NeoForge 21.1's FMLClientSetupEvent (not the loader's code): only what Bookling Gear calls.
package net.neoforged.fml.event.lifecycle;

import java.util.concurrent.CompletableFuture;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Posted on each mod bus for client setup, after the first resource load. */
public class FMLClientSetupEvent extends Event implements IModBusEvent {
    /** Runs work on the loading thread; here at once, as the events are posted on that thread. */
    public CompletableFuture<Void> enqueueWork(Runnable work) {
        work.run();
        return CompletableFuture.completedFuture(null);
    }
}
