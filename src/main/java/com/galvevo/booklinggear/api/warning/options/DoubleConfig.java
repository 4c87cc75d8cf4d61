package com.galvevo.booklinggear.api.warning.options;

import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Config warning that triggers when a numeric value is greater than a threshold.
 */
@OnlyIn(Dist.CLIENT)
public final class DoubleConfig extends AbstractWarningOption<Double> {
    private final double threshold;

    /**
     * Creates a numeric threshold warning with a seen ID derived from the config path and message.
     *
     * @param value config value to watch.
     * @param threshold exclusive threshold; values above this require confirmation.
     * @param message confirmation message shown to the user.
     */
    public DoubleConfig(ModConfigSpec.ConfigValue<Double> value, double threshold, Component message) {
        super(value, message);
        this.threshold = threshold;
    }

    /**
     * Creates a numeric threshold warning with an explicit seen ID.
     */
    public DoubleConfig(String id, ModConfigSpec.ConfigValue<Double> value, double threshold, Component message) {
        super(id, value, message);
        this.threshold = threshold;
    }

    @Override
    public boolean shouldConfirm(Object newValue) {
        // The comparison is strict: with a threshold of 2.0, "2.0" does not confirm and "2.01"
        // does. Null or non-numeric text throws NumberFormatException, and NaN never confirms.
        return Double.parseDouble(String.valueOf(newValue)) > threshold;
    }
}
