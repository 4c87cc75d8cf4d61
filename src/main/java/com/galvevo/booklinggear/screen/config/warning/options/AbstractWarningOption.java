package com.galvevo.booklinggear.screen.config.warning.options;

import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * An abstract base class representing a generic warning option for configuration.
 * This class is generic, allowing it to work with different types of configuration values (<T>).
 * Subclasses override the {@link #shouldConfirm(Object)} method to define specific
 * logic for when a confirmation is needed based on a new value.
 *
 * @param <T> The type of the configuration value this option manages.
 */
@Deprecated
@OnlyIn(Dist.CLIENT)
public abstract class AbstractWarningOption<T> extends com.galvevo.booklinggear.api.warning.options.AbstractWarningOption<T> {
    /**
     * Kept so older callers still compile. Both constructors only forward to the api base class of
     * the same name, which holds the config value and message.
     */
    protected AbstractWarningOption(ModConfigSpec.ConfigValue<T> configValue, Component message) {
        super(configValue, message);
    }

    /**
     * Forwards the explicit id to the api base class together with the config value and message.
     */
    protected AbstractWarningOption(String id, ModConfigSpec.ConfigValue<T> configValue, Component message) {
        super(id, configValue, message);
    }
}
