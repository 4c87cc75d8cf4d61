/*
 * Merges a fixed list of built-in mod entries with entries registered at runtime, keyed by mod id.
 * register adds or replaces an external entry, getAll returns one entry per id with external
 * entries overriding built-ins, and get looks up external entries before built-ins.
 */
package com.galvevo.booklinggear.api;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Built-in mod metadata plus entries registered at runtime; registered entries
 * take precedence over built-ins with the same mod id.
 */
public final class ModInfoRegistry {

    private static final List<ModInfo> BUILT_INS = List.of(
            new ModInfo("booklinggear", "Bookling Gear",
                    "https://mods.example/mod-1"),
            new ModInfo("parrotcage", "Parrot's Cage",
                    "https://mods.example/mod-2"),
            new ModInfo("lititup", "Lit it Up",
                    "https://mods.example/mod-3"),
            new ModInfo("fancyoutline", "Fancy Outline",
                    "https://mods.example/mod-4"),
            new ModInfo("brewchew", "Brew'n Chew",
                    "https://mods.example/mod-5"),
            new ModInfo("iteminteractiondisabler", "Item Interaction Disabler",
                    "https://mods.example/mod-6"),
            new ModInfo("minervillager", "Miner Villager",
                    "https://mods.example/mod-7"),
            new ModInfo("extragore", "Extra Gore",
                    "https://mods.example/mod-8")
    );

    /**
     * A concurrent map, so register can be called from any thread without extra locking; a later
     * registration for the same id replaces the earlier one.
     */
    private static final Map<String, ModInfo> EXTERNALS = new ConcurrentHashMap<>();

    public static void register(ModInfo info) {
        // Invalid input is ignored silently rather than rejected.
        if (info == null || info.modid() == null || info.modid().isBlank()) return;
        EXTERNALS.put(info.modid(), info);
    }

    public static List<ModInfo> getAll() {
        // The linked map keeps built-in order; putAll overwrites an existing id in its original
        // slot, so an external "lititup" keeps third place, while new ids follow in the concurrent
        // map's unspecified iteration order.
        Map<String, ModInfo> byId = new LinkedHashMap<>();
        for (ModInfo m : BUILT_INS) byId.put(m.modid(), m);
        byId.putAll(EXTERNALS);
        return List.copyOf(byId.values());
    }

    /**
     * modid must be non-null, since ConcurrentHashMap.get throws on a null key.
     */
    public static Optional<ModInfo> get(String modid) {
        ModInfo ext = EXTERNALS.get(modid);
        if (ext != null) return Optional.of(ext);
        return BUILT_INS.stream().filter(m -> m.modid().equals(modid)).findFirst();
    }
}
