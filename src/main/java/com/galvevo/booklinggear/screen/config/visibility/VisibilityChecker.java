/*
 * Keeps the old package's visibility API working by forwarding each static call to
 * com.galvevo.booklinggear.api.visibility.VisibilityChecker. The when methods wrap the objects the
 * api returns in local Condition and CustomCondition types, so callers chain when(...).view(...)
 * exactly as before. All rules and conditions end up in the api checker, which is the one
 * isVisible asks.
 */
package com.galvevo.booklinggear.screen.config.visibility;

import java.util.Map;
import java.util.function.BooleanSupplier;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Deprecated compatibility wrapper.
 *
 * <p>The implementation lives in {@link com.galvevo.booklinggear.api.visibility.VisibilityChecker}.</p>
 */
@Deprecated
@OnlyIn(Dist.CLIENT)
public final class VisibilityChecker {
    /**
     * Works with old-package rules because this package's VisibilityRule extends the api
     * interface.
     */
    public static void register(VisibilityRule rule) {
        com.galvevo.booklinggear.api.visibility.VisibilityChecker.register(rule);
    }

    /**
     * Wraps the api condition built from the config value and its trigger value.
     */
    public static Condition when(ModConfigSpec.ConfigValue<?> controller, Object triggerValue) {
        return new Condition(com.galvevo.booklinggear.api.visibility.VisibilityChecker.when(controller, triggerValue));
    }

    public static CustomCondition when(BooleanSupplier condition) {
        return new CustomCondition(com.galvevo.booklinggear.api.visibility.VisibilityChecker.when(condition));
    }

    /**
     * Answers from whatever the api checker has registered, including rules added through either
     * class.
     */
    public static boolean isVisible(String fullPath, Map<String, Object> currentVals) {
        return com.galvevo.booklinggear.api.visibility.VisibilityChecker.isVisible(fullPath, currentVals);
    }

    public static final class Condition {
        private final com.galvevo.booklinggear.api.visibility.VisibilityChecker.Condition condition;

        /**
         * Private, so wrappers only come from when.
         */
        private Condition(com.galvevo.booklinggear.api.visibility.VisibilityChecker.Condition condition) {
            this.condition = condition;
        }

        /**
         * Hands the config values to the wrapped api condition; nothing is recorded in this class.
         */
        public void view(ModConfigSpec.ConfigValue<?>... keepVisible) {
            condition.view(keepVisible);
        }
    }

    public static final class CustomCondition {
        private final com.galvevo.booklinggear.api.visibility.VisibilityChecker.CustomCondition condition;

        private CustomCondition(com.galvevo.booklinggear.api.visibility.VisibilityChecker.CustomCondition condition) {
            this.condition = condition;
        }

        public void view(ModConfigSpec.ConfigValue<?>... keepVisible) {
            condition.view(keepVisible);
        }
    }
}
