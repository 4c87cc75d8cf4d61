// Stand-in for NeoForge 21.1's ConnectionType (not the loader's code): only what Bookling Gear uses.
package net.neoforged.neoforge.network.connection;

/** What the other end of a connection runs. */
public enum ConnectionType {
    /** A server or client without the loader's network protocol. */
    OTHER
}
