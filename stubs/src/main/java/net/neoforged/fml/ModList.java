// Stand-in for NeoForge 21.1's ModList (not the loader's code): only what Bookling Gear and the launcher call.
package net.neoforged.fml;

import java.util.List;
import java.util.Optional;

import net.neoforged.neoforgespi.language.IModInfo;

/** The loaded mods, read from the neoforge.mods.toml files at start. */
public class ModList {
    private static final ModList INSTANCE = new ModList();

    private List<ModContainer> mods = List.of();

    /** The single list. */
    public static ModList get() {
        return INSTANCE;
    }

    /** Set by the launcher once the toml files are read. */
    public void setLoadedMods(List<ModContainer> containers) {
        this.mods = List.copyOf(containers);
    }

    /** The toml entries of the loaded mods. */
    public List<IModInfo> getMods() {
        return mods.stream().map(ModContainer::getModInfo).toList();
    }

    /** Whether a mod with this id is loaded. */
    public boolean isLoaded(String modId) {
        return getModContainerById(modId).isPresent();
    }

    /** The loaded mod with this id. */
    public Optional<? extends ModContainer> getModContainerById(String modId) {
        return mods.stream().filter(mod -> mod.getModId().equals(modId)).findFirst();
    }
}
