package com.galvevo.booklinggear.screen.config.warning.options;

import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * A concrete implementation of {@link AbstractWarningOption} for handling boolean configuration values.
 * It triggers a confirmation screen when a boolean option is set to a specific value.
 */
@Deprecated
@OnlyIn(Dist.CLIENT)
public final class BooleanConfig extends AbstractWarningOption<Boolean> {
    /**
     * Holds the trigger value. The superclass never receives shouldConfirmOn, so every
     * confirmation decision has to go through this delegate.
     */
    private final com.galvevo.booklinggear.api.warning.options.BooleanConfig option;

    /**
     * Constructs a new BooleanConfig warning option without an explicit ID.
     *
     * @param configValue     The {@link ModConfigSpec.ConfigValue} for the boolean option.
     * @param shouldConfirmOn The boolean value that should trigger a confirmation message.
     * @param message         The message to display on the confirmation screen.
     */
    public BooleanConfig(ModConfigSpec.ConfigValue<Boolean> configValue, boolean shouldConfirmOn, Component message) {
        super(configValue, message);
        // id() can only be called once super(...) has run. Passing it gives the wrapper and the
        // delegate the same identifier.
        this.option = new com.galvevo.booklinggear.api.warning.options.BooleanConfig(id(), configValue, shouldConfirmOn, message);
    }

    /**
     * Constructs a new BooleanConfig warning option with a specific ID.
     *
     * @param id              The unique identifier for this option.
     * @param configValue     The {@link ModConfigSpec.ConfigValue} for the boolean option.
     * @param shouldConfirmOn The boolean value that should trigger a confirmation message.
     * @param message         The message to display on the confirmation screen.
     */
    public BooleanConfig(String id, ModConfigSpec.ConfigValue<Boolean> configValue, boolean shouldConfirmOn, Component message) {
        super(id, configValue, message);
        this.option = new com.galvevo.booklinggear.api.warning.options.BooleanConfig(id, configValue, shouldConfirmOn, message);
    }

    /**
     * Forwards newValue untouched. How a null or non-Boolean value is treated is decided by the
     * api BooleanConfig.
     */
    @Override
    public boolean shouldConfirm(Object newValue) {
        return option.shouldConfirm(newValue);
    }
}
