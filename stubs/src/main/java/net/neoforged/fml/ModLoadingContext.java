// Stand-in for NeoForge 21.1's ModLoadingContext (not the loader's code): the mod the launcher is working for.
package net.neoforged.fml;

/** Knows which mod is being constructed or sent an event, so InterModComms can name the sender. */
public class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();

    private ModContainer activeContainer;

    /** The single context. */
    public static ModLoadingContext get() {
        return INSTANCE;
    }

    /** Set by the launcher around the work it does for one mod; null afterwards. */
    public void setActiveContainer(ModContainer container) {
        this.activeContainer = container;
    }

    /** The active mod's id, or "minecraft" outside of any mod's work. */
    public String getActiveNamespace() {
        return activeContainer == null ? "minecraft" : activeContainer.getModId();
    }
}
