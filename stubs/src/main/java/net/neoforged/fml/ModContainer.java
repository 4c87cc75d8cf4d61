// Stand-in for NeoForge 21.1's ModContainer (not the loader's code): only what Bookling Gear and the launcher call.
package net.neoforged.fml;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforgespi.language.IModInfo;

/** A loaded mod: its toml entry and its own event bus. */
public class ModContainer {
    private final IModInfo modInfo;
    private final IEventBus eventBus;

    /** Made by the launcher for each loaded mod. */
    public ModContainer(IModInfo modInfo, IEventBus eventBus) {
        this.modInfo = modInfo;
        this.eventBus = eventBus;
    }

    /** The mod id. */
    public String getModId() {
        return modInfo.getModId();
    }

    /** The mod's toml entry. */
    public IModInfo getModInfo() {
        return modInfo;
    }

    /** The mod's own bus, on which the lifecycle events are posted. */
    public IEventBus getEventBus() {
        return eventBus;
    }

    /** Registers a config file (relative to the config folder) that the launcher loads after construction. */
    public void registerConfig(ModConfig.Type type, IConfigSpec spec, String fileName) {
        ConfigTracker.INSTANCE.registerConfig(type, spec, this, fileName);
    }
}
