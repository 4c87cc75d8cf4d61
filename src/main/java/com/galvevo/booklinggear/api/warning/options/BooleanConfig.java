package com.galvevo.booklinggear.api.warning.options;

import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Config warning that triggers for a specific boolean value.
 */
@OnlyIn(Dist.CLIENT)
public final class BooleanConfig extends AbstractWarningOption<Boolean> {
    private final boolean trigger;

    /**
     * Creates a boolean warning with a seen ID derived from the config path and message.
     *
     * @param value config value to watch.
     * @param trigger value that requires confirmation.
     * @param message confirmation message shown to the user.
     */
    public BooleanConfig(ModConfigSpec.ConfigValue<Boolean> value, boolean trigger, Component message) {
        super(value, message);
        this.trigger = trigger;
    }

    /**
     * Creates a boolean warning with an explicit seen ID.
     */
    public BooleanConfig(String id, ModConfigSpec.ConfigValue<Boolean> value, boolean trigger, Component message) {
        super(id, value, message);
        this.trigger = trigger;
    }

    @Override
    public boolean shouldConfirm(Object newValue) {
        // Any text other than "true" (ignoring case) reads as false, including a null value. So a
        // trigger of false also fires for unrecognised input.
        return Boolean.parseBoolean(String.valueOf(newValue)) == trigger;
    }
}
