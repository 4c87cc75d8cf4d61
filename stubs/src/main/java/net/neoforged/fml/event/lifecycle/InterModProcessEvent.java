// Stand-in for NeoForge 21.1's InterModProcessEvent (not the loader's code): only what Bookling Gear calls.
package net.neoforged.fml.event.lifecycle;

import java.util.stream.Stream;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.InterModComms;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.event.IModBusEvent;

/** Posted on each mod bus when mods read the InterModComms messages sent to them. */
public class InterModProcessEvent extends Event implements IModBusEvent {
    private final ModContainer container;

    public InterModProcessEvent(ModContainer container) {
        this.container = container;
    }

    /** Takes the messages sent to this mod, in sending order. */
    public Stream<InterModComms.IMCMessage> getIMCStream() {
        return InterModComms.getMessages(container.getModId());
    }
}
