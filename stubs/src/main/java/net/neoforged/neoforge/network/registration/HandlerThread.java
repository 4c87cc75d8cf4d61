// Stand-in for NeoForge 21.1's HandlerThread (not the loader's code).
package net.neoforged.neoforge.network.registration;

/** The thread a payload handler runs on. */
public enum HandlerThread {
    MAIN,
    NETWORK
}
