package com.galvevo.booklinggear.api.warning.options;

import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Config warning that triggers for a specific enum value.
 */
@OnlyIn(Dist.CLIENT)
public final class EnumConfig<E extends Enum<E>> extends AbstractWarningOption<E> {
    private final E trigger;

    /**
     * Creates an enum warning with a seen ID derived from the config path and message.
     *
     * @param value config value to watch.
     * @param trigger enum value that requires confirmation.
     * @param message confirmation message shown to the user.
     */
    public EnumConfig(ModConfigSpec.ConfigValue<E> value, E trigger, Component message) {
        super(value, message);
        this.trigger = trigger;
    }

    /**
     * Creates an enum warning with an explicit seen ID.
     */
    public EnumConfig(String id, ModConfigSpec.ConfigValue<E> value, E trigger, Component message) {
        super(id, value, message);
        this.trigger = trigger;
    }

    @Override
    public boolean shouldConfirm(Object newValue) {
        // This checks identity against an actual enum constant. A String holding the constant's
        // name, or null, never matches.
        return newValue instanceof Enum<?> e && e == trigger;
    }
}
