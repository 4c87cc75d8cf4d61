// Stand-in for NeoForge 21.1's ModConfig (not the loader's code): only what Bookling Gear calls.
package net.neoforged.fml.config;

import net.neoforged.fml.ModContainer;

/** One config file registered by a mod. */
public class ModConfig {
    private final Type type;
    private final IConfigSpec spec;
    private final ModContainer container;
    private final String fileName;
    private IConfigSpec.ILoadedConfig loadedConfig;

    ModConfig(Type type, IConfigSpec spec, ModContainer container, String fileName) {
        this.type = type;
        this.spec = spec;
        this.container = container;
        this.fileName = fileName;
    }

    /** The side the config belongs to. */
    public Type getType() {
        return type;
    }

    /** The file path relative to the config folder, e.g. "booklinggear/booklinggear-client.toml". */
    public String getFileName() {
        return fileName;
    }

    /** The spec the file is read with. */
    public IConfigSpec getSpec() {
        return spec;
    }

    /** The owning mod's id. */
    public String getModId() {
        return container.getModId();
    }

    /** The values read from the file, or null before loading. */
    public IConfigSpec.ILoadedConfig getLoadedConfig() {
        return loadedConfig;
    }

    void setLoadedConfig(IConfigSpec.ILoadedConfig loadedConfig) {
        this.loadedConfig = loadedConfig;
        spec.acceptConfig(loadedConfig);
    }

    /** When a config is loaded: client configs at start, server configs only with a world's server (never here). */
    public enum Type {
        CLIENT,
        SERVER
    }
}
