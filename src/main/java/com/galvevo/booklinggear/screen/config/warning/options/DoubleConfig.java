package com.galvevo.booklinggear.screen.config.warning.options;

import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * A concrete implementation of {@link AbstractWarningOption} for handling double (floating-point) configuration values.
 * It triggers a confirmation screen depending on a specific threshold.
 */
@Deprecated
@OnlyIn(Dist.CLIENT)
public final class DoubleConfig extends AbstractWarningOption<Double> {
    /**
     * The superclass never sees shouldConfirmBiggerThan. This delegate alone holds the threshold,
     * so removing it would leave shouldConfirm with nothing to compare against.
     */
    private final com.galvevo.booklinggear.api.warning.options.DoubleConfig option;

    /**
     * Constructs a new DoubleConfig warning option without an explicit ID.
     *
     * @param configValue              The {@link ModConfigSpec.ConfigValue} for the double option.
     * @param shouldConfirmBiggerThan The threshold (double) used to decide on a confirmation message.
     * @param message                  The message to display on the confirmation screen.
     */
    public DoubleConfig(ModConfigSpec.ConfigValue<Double> configValue, double shouldConfirmBiggerThan, Component message) {
        super(configValue, message);
        // id() is read after super(...) has run, which gives the delegate this object's id so both
        // report the same one.
        this.option = new com.galvevo.booklinggear.api.warning.options.DoubleConfig(id(), configValue, shouldConfirmBiggerThan, message);
    }

    /**
     * Constructs a new DoubleConfig warning option with a specific ID.
     *
     * @param id                       The unique identifier for this option.
     * @param configValue              The {@link ModConfigSpec.ConfigValue} for the double option.
     * @param shouldConfirmBiggerThan The threshold (double) used to decide on a confirmation message.
     * @param message                  The message to display on the confirmation screen.
     */
    public DoubleConfig(String id, ModConfigSpec.ConfigValue<Double> configValue, double shouldConfirmBiggerThan, Component message) {
        super(id, configValue, message);
        this.option = new com.galvevo.booklinggear.api.warning.options.DoubleConfig(id, configValue, shouldConfirmBiggerThan, message);
    }

    /**
     * Delegates with newValue exactly as given. Whether a null, Integer or other non-Double value
     * triggers confirmation depends only on the api DoubleConfig.
     */
    @Override
    public boolean shouldConfirm(Object newValue) {
        return option.shouldConfirm(newValue);
    }
}
