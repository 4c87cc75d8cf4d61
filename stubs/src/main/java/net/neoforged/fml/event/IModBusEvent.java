// Stand-in for NeoForge 21.1's IModBusEvent (not the loader's code): marker of the mod-bus events.
package net.neoforged.fml.event;

/** Marker of events posted on a mod's own bus; mod buses accept only these. */
public interface IModBusEvent {
}
