// Stand-in for NeoForge 21.1's ClientHooks (not the loader's code): only what Bookling Gear calls.
package net.neoforged.neoforge.client;

/** Client helpers of the loader. */
public class ClientHooks {
    /** The far plane of the GUI's orthographic projection. */
    public static float getGuiFarPlane() {
        return 21000.0F;
    }
}
