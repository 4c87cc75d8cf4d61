package com.galvevo.booklinggear.screen.config.warning.options;

import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * A concrete implementation of {@link AbstractWarningOption} for handling integer-based configuration values.
 * It triggers a confirmation screen depending on a minimum and a maximum value.
 */
@Deprecated
@OnlyIn(Dist.CLIENT)
public final class IntegerConfig extends AbstractWarningOption<Integer> {
    /**
     * Holds both thresholds. The superclass constructor takes neither, so the confirmation
     * decision depends entirely on this delegate.
     */
    private final com.galvevo.booklinggear.api.warning.options.IntegerConfig option;

    /**
     * Constructs a new IntegerConfig warning option without an explicit ID.
     *
     * @param configValue             The {@link ModConfigSpec.ConfigValue} for the integer option.
     * @param shouldConfirmSmallerThan The minimum value used to decide on a confirmation message.
     * @param shouldConfirmBiggerThan  The maximum value used to decide on a confirmation message.
     * @param message                  The message to display on the confirmation screen.
     */
    public IntegerConfig(ModConfigSpec.ConfigValue<Integer> configValue, int shouldConfirmSmallerThan, int shouldConfirmBiggerThan, Component message) {
        super(configValue, message);
        // Thresholds are passed by position, smaller-than first and then bigger-than. Both are
        // ints, so swapping them still compiles. id() is read after super(...) so wrapper and
        // delegate share one id.
        this.option = new com.galvevo.booklinggear.api.warning.options.IntegerConfig(id(), configValue, shouldConfirmSmallerThan, shouldConfirmBiggerThan, message);
    }

    /**
     * Constructs a new IntegerConfig warning option with a specific ID.
     *
     * @param id                       The unique identifier for this option.
     * @param configValue             The {@link ModConfigSpec.ConfigValue} for the integer option.
     * @param shouldConfirmSmallerThan The minimum value used to decide on a confirmation message.
     * @param shouldConfirmBiggerThan  The maximum value used to decide on a confirmation message.
     * @param message                  The message to display on the confirmation screen.
     */
    public IntegerConfig(String id, ModConfigSpec.ConfigValue<Integer> configValue, int shouldConfirmSmallerThan, int shouldConfirmBiggerThan, Component message) {
        super(id, configValue, message);
        // Uses the same argument order as the other constructor. The explicit id goes to both the
        // superclass and the delegate.
        this.option = new com.galvevo.booklinggear.api.warning.options.IntegerConfig(id, configValue, shouldConfirmSmallerThan, shouldConfirmBiggerThan, message);
    }

    /**
     * Forwards newValue unchanged. The minimum and maximum comparison lives in the api
     * IntegerConfig.
     */
    @Override
    public boolean shouldConfirm(Object newValue) {
        return option.shouldConfirm(newValue);
    }
}
