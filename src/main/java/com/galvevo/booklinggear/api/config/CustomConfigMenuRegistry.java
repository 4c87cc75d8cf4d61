package com.galvevo.booklinggear.api.config;

import com.galvevo.booklinggear.compatibility.extragore.config.ConfigScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.fml.ModList;

/**
 * Registry for client custom config menus, each tied to the mod responsible for it.
 */
@OnlyIn(Dist.CLIENT)
public final class CustomConfigMenuRegistry {

    /**
     * Built-ins are created at class load, so their paths are normalized then. They are listed
     * before external menus in getAll.
     */
    private static final List<CustomConfigMenu> BUILT_INS = List.of(
            new CustomConfigMenu(
                    "extragore",
                    "extragore/blood_entity_config.json",
                    Component.translatable("booklinggear.extragore.file"),
                    ConfigScreen::new
            )
    );
    private static final CopyOnWriteArrayList<CustomConfigMenu> EXTERNALS = new CopyOnWriteArrayList<>();

    /**
     * This utility class intentionally has no instances.
     */
    private CustomConfigMenuRegistry() {
    }

    /**
     * Adds an external menu unless the exact menu is already registered.
     */
    public static void register(CustomConfigMenu menu) {
        // Duplicates are judged by record equality over all four components, including the factory
        // object.
        EXTERNALS.addIfAbsent(Objects.requireNonNull(menu, "menu"));
    }

    /**
     * Returns the menus whose owning mod is currently loaded.
     */
    public static List<CustomConfigMenu> getAll() {
        // The loaded check runs on every call, and the returned copy is unmodifiable, so callers
        // get a snapshot.
        List<CustomConfigMenu> loaded = new ArrayList<>();
        for (CustomConfigMenu menu : BUILT_INS) {
            if (ModList.get().isLoaded(menu.modid())) loaded.add(menu);
        }
        for (CustomConfigMenu menu : EXTERNALS) {
            if (ModList.get().isLoaded(menu.modid())) loaded.add(menu);
        }
        return List.copyOf(loaded);
    }

    /**
     * Returns the loaded menus for one mod, including any built-in entry.
     */
    public static List<CustomConfigMenu> getForMod(String modid) {
        // Matches the stored modid exactly and case-sensitively. A null modid yields an empty
        // list.
        return getAll().stream().filter(menu -> menu.modid().equals(modid)).toList();
    }
}
