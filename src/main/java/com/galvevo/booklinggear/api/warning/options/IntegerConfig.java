package com.galvevo.booklinggear.api.warning.options;

import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Config warning that triggers when an integer is outside an inclusive range.
 *
 * <p>The bounds are declarative: a value outside {@code [min, max]}
 * is treated as needing confirmation.
 */
@OnlyIn(Dist.CLIENT)
public final class IntegerConfig extends AbstractWarningOption<Integer> {
    private final int min, max;

    /**
     * Creates a range warning with a seen ID derived from the config path and message.
     *
     * @param value config value to watch.
     * @param min lowest safe value; lower values require confirmation.
     * @param max highest safe value; values above this require confirmation.
     * @param message confirmation message shown to the user.
     */
    public IntegerConfig(ModConfigSpec.ConfigValue<Integer> value, int min, int max, Component message) {
        super(value, message);
        this.min = min;
        this.max = max;
    }

    /**
     * Creates a range warning with an explicit seen ID.
     */
    public IntegerConfig(String id, ModConfigSpec.ConfigValue<Integer> value, int min, int max, Component message) {
        super(id, value, message);
        this.min = min;
        this.max = max;
    }

    @Override
    public boolean shouldConfirm(Object newValue) {
        // Text such as "5.0", blank text or null (seen as "null") throws NumberFormatException.
        int v = Integer.parseInt(String.valueOf(newValue));
        // The safe range is inclusive. With min 1 and max 10, the values 1 and 10 pass while 0 and
        // 11 confirm. If min is greater than max, every value confirms.
        return v < min || v > max;
    }
}
