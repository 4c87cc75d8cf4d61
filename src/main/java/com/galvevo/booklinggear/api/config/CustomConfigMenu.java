package com.galvevo.booklinggear.api.config;

import java.util.Objects;
import java.util.function.Function;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;

/**
 * A custom config menu owned by a mod, optionally tied to a config file path.
 *
 * @param modid the mod that owns this menu.
 * @param configPath optional config file path, used to look up a registered display name.
 * @param displayName fallback display name used when no name is registered for the path.
 * @param screenFactory creates this menu's screen from its parent screen.
 */
@OnlyIn(Dist.CLIENT)
public record CustomConfigMenu(
        String modid,
        @Nullable String configPath,
        Component displayName,
        Function<Screen, Screen> screenFactory
) {

    /**
     * Creates a menu without a config path.
     */
    public CustomConfigMenu(String modid, Component displayName, Function<Screen, Screen> screenFactory) {
        // A null path means resolvedDisplayName never consults ConfigFileNameRegistry.
        this(modid, null, displayName, screenFactory);
    }

    /**
     * The canonical constructor validates the mod identifier and normalizes the config path
     * so invalid metadata cannot be accepted during registration.
     */
    public CustomConfigMenu {
        Objects.requireNonNull(modid, "modid");
        if (modid.isBlank()) {
            throw new IllegalArgumentException("modid cannot be blank");
        }
        // Normalizing here rejects absolute paths, colons and ".." that would leave the config
        // folder, all at construction. It also stores a\.\b.json as "a/b.json", so lookups match
        // how names were registered.
        if (configPath != null) {
            configPath = ConfigFileNameRegistry.normalizePath(configPath);
        }
        Objects.requireNonNull(displayName, "displayName");
        Objects.requireNonNull(screenFactory, "screenFactory");
    }

    /**
     * The name registered for the config path, falling back to the developer-supplied name.
     */
    public Component resolvedDisplayName() {
        // Only a blank modid is rejected above. If it fails the registry's ID pattern, the lookup
        // quietly yields the fallback name.
        return configPath == null
                ? displayName.copy()
                : ConfigFileNameRegistry.resolve(modid, configPath, displayName);
    }

    /**
     * Opens the menu from the supplied parent screen.
     */
    public Screen createScreen(Screen parentScreen) {
        // Fails fast with a message instead of handing a null screen to the caller.
        return Objects.requireNonNull(screenFactory.apply(parentScreen), "The custom menu factory returned null");
    }

    @Nullable
    public String configPath() {
        return configPath;
    }
}
