// Stand-in for NeoForge 21.1's Dist (not the loader's code): only what Bookling Gear uses.
package net.neoforged.api.distmarker;

/** The physical side a class or member belongs to. */
public enum Dist {
    CLIENT,
    DEDICATED_SERVER
}
