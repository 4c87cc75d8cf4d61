// Stand-in for NeoForge 21.1's RegisterPayloadHandlersEvent (not the loader's code): only what Bookling Gear calls.
package net.neoforged.neoforge.network.event;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Posted on each mod bus to collect the mods' network payloads. */
public class RegisterPayloadHandlersEvent extends Event implements IModBusEvent {
    /** A registrar for payloads of this network version, whose handlers run on the main thread. */
    public PayloadRegistrar registrar(String version) {
        return new PayloadRegistrar(version);
    }
}
