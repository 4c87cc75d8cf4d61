// Stand-in for NeoForge 21.1's ModConfigs (not the loader's code): only what Bookling Gear calls.
package net.neoforged.fml.config;

import java.util.List;

/** Looks up the registered configs. */
public final class ModConfigs {
    private ModConfigs() {
    }

    /** Every config the mod registered, in registration order. */
    public static List<ModConfig> getModConfigs(String modId) {
        return ConfigTracker.INSTANCE.configs().stream().filter(config -> config.getModId().equals(modId)).toList();
    }
}
