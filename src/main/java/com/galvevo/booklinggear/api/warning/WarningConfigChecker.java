package com.galvevo.booklinggear.api.warning;

import com.galvevo.booklinggear.api.warning.options.AbstractWarningOption;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Registry and resolver for warning options used by the config screen.
 *
 * <p>Option objects describe when a config value should trigger a
 * confirmation dialog. Callers ask this registry for all matching warnings
 * when a value changes.
 */
@OnlyIn(Dist.CLIENT)
public final class WarningConfigChecker {
    /**
     * Options are checked in registration order, and results come back in that order. Nothing here
     * filters duplicates.
     */
    private static final List<AbstractWarningOption<?>> OPTIONS = new ArrayList<>();

    /**
     * Register one warning option.
     */
    public static void register(AbstractWarningOption<?> option) {
        OPTIONS.add(option);
    }

    /**
     * Return unseen warning options that should confirm the supplied value change.
     */
    public static List<AbstractWarningOption<?>> getTriggeredOptions(ModConfigSpec.ConfigValue<?> value, Object newValue) {
        List<AbstractWarningOption<?>> list = new ArrayList<>();
        for (AbstractWarningOption<?> opt : OPTIONS) {
            // The config value is matched by reference, so an option must hold the same
            // ConfigValue instance the screen passes in. shouldConfirm runs before the seen check
            // and can throw on unparsable text.
            if (opt.configValue() == value && opt.shouldConfirm(newValue) && !opt.isSeen()) {
                list.add(opt);
            }
        }
        return list;
    }
}
