package com.galvevo.booklinggear.screen.config.warning.options;

import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * A concrete implementation for handling enum-based configuration values.
 * It triggers a confirmation screen depending on a specific enum value.
 *
 * @param <E> The specific enum type of the configuration value.
 */
@Deprecated
@OnlyIn(Dist.CLIENT)
public final class EnumConfig<E extends Enum<E>> extends AbstractWarningOption<E> {
    /**
     * Holds shouldConfirmValue, which the superclass constructor never receives. Without this
     * delegate shouldConfirm would have no trigger value.
     */
    private final com.galvevo.booklinggear.api.warning.options.EnumConfig<E> option;

    /**
     * Constructs a new EnumConfig warning option without an explicit ID.
     *
     * @param configValue        The {@link ModConfigSpec.ConfigValue} for the enum option.
     * @param shouldConfirmValue The specific enum value used to decide on a confirmation message.
     * @param message            The message to display on the confirmation screen.
     */
    public EnumConfig(ModConfigSpec.ConfigValue<E> configValue, E shouldConfirmValue, Component message) {
        super(configValue, message);
        // The diamond infers E from this class, so the delegate is typed for the same enum. id()
        // is read after super(...) so both objects share one id.
        this.option = new com.galvevo.booklinggear.api.warning.options.EnumConfig<>(id(), configValue, shouldConfirmValue, message);
    }

    /**
     * Constructs a new EnumConfig warning option with a specific ID.
     *
     * @param id                 The unique identifier for this option.
     * @param configValue        The {@link ModConfigSpec.ConfigValue} for the enum option.
     * @param shouldConfirmValue The specific enum value used to decide on a confirmation message.
     * @param message            The message to display on the confirmation screen.
     */
    public EnumConfig(String id, ModConfigSpec.ConfigValue<E> configValue, E shouldConfirmValue, Component message) {
        super(id, configValue, message);
        this.option = new com.galvevo.booklinggear.api.warning.options.EnumConfig<>(id, configValue, shouldConfirmValue, message);
    }

    /**
     * newValue is typed Object, so a constant from another enum, or null, can arrive here. How it
     * is handled is left to the api EnumConfig.
     */
    @Override
    public boolean shouldConfirm(Object newValue) {
        return option.shouldConfirm(newValue);
    }
}
