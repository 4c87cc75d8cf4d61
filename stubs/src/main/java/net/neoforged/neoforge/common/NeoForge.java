// Stand-in for NeoForge 21.1's NeoForge (not the loader's code): only what Bookling Gear calls.
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;

/** Holds the game bus. */
public class NeoForge {
    /** The game bus: screen, input, tick, level and other game events. */
    public static final IEventBus EVENT_BUS = BusBuilder.builder().build();
}
