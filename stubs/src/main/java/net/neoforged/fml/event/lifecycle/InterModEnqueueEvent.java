// Stand-in for NeoForge 21.1's InterModEnqueueEvent (not the loader's code).
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Posted on each mod bus when mods send their InterModComms messages. */
public class InterModEnqueueEvent extends Event implements IModBusEvent {
}
