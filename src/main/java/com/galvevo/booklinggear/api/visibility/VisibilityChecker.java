package com.galvevo.booklinggear.api.visibility;

import com.galvevo.booklinggear.api.visibility.options.FunctionalVisibilityRule;
import com.galvevo.booklinggear.api.visibility.options.MatchVisibilityRule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Holds the registry of configuration visibility rules and offers helper methods
 * for mods to register simple or complex rules with minimal boilerplate.
 */
@OnlyIn(Dist.CLIENT)
public final class VisibilityChecker {

    /** The ordered list of all registered visibility rules. */
    private static final List<VisibilityRule> RULES = new ArrayList<>();

    /**
     * Registers a new visibility rule. The rule will be consulted by
     * {@link #isVisible(String, Map)} for every configuration path checked.
     *
     * @param rule the rule to add
     */
    public static void register(VisibilityRule rule) {
        // Rules accumulate with no way to remove them. Their order does not change the result,
        // since isVisible ANDs every opinion.
        RULES.add(rule);
    }

    /**
     * Starts building a match rule controlled by a specific configuration value.
     *
     * @param controller the {@link ModConfigSpec.ConfigValue} to match against
     * @param triggerValue the value that activates the dependent entries
     * @return a partially configured {@link Condition}
     */
    public static Condition when(ModConfigSpec.ConfigValue<?> controller, Object triggerValue) {
        return new Condition(controller, triggerValue);
    }

    /**
     * Starts building a rule driven by an arbitrary condition (e.g. a flag in code).
     *
     * @param condition a supplier returning {@code true} when the rule should be active
     * @return a partially configured {@link CustomCondition}
     */
    public static CustomCondition when(BooleanSupplier condition) {
        // The supplier is read on each isVisible call, so a changed flag takes effect on the next
        // check.
        return new CustomCondition(condition);
    }

    /**
     * Builder for match-based visibility rules.
     */
    public static final class Condition {
        private final ModConfigSpec.ConfigValue<?> controller;
        private final Object triggerValue;

        private Condition(ModConfigSpec.ConfigValue<?> controller, Object triggerValue) {
            this.controller = controller;
            this.triggerValue = triggerValue;
        }

        /**
         * Defines which configuration values are shown when the controller matches the
         * trigger value.
         *
         * @param keepVisible the config values to keep visible when the condition is met
         */
        public void view(ModConfigSpec.ConfigValue<?>... keepVisible) {
            // Paths are joined with "." so they match the fullPath strings given to isVisible,
            // e.g. ["general", "enable_animals"] becomes "general.enable_animals".
            List<String> paths = new ArrayList<>();
            for (ModConfigSpec.ConfigValue<?> cv : keepVisible)
                paths.add(String.join(".", cv.getPath()));
            // With no keepVisible values, the rule manages every entry in the controller's
            // top-level folder.
            VisibilityChecker.register(
                    new MatchVisibilityRule(controller, triggerValue, paths));
        }
    }

    /**
     * Checks all registered rules and returns whether the given configuration path
     * should be visible given the current values. A rule returning {@code null}
     * expresses "no opinion"; multiple opinions are combined with AND.
     *
     * @param fullPath     the full path of the configuration entry
     * @param currentVals  the current values of all *controller* entries
     * @return {@code true} when the entry is visible; {@code false} when it should be hidden
     */
    public static boolean isVisible(String fullPath, Map<String, Object> currentVals) {
        // Starting at true means no rules, or only null opinions, leave the entry visible. A
        // single false hides it, e.g. true, null, false gives hidden.
        boolean visible = true;
        for (VisibilityRule r : RULES) {
            Boolean decision = r.isVisible(fullPath, currentVals);
            if (decision != null) {
                visible &= decision;
            }
        }
        return visible;
    }

    /**
     * Builder for condition-based visibility rules.
     */
    public static final class CustomCondition {
        private final BooleanSupplier condition;

        private CustomCondition(BooleanSupplier condition) {
            this.condition = condition;
        }

        /**
         * Defines which configuration values are shown when the set condition is
         * {@code true}.
         *
         * @param keepVisible the config values to keep visible when the condition is met
         */
        public void view(ModConfigSpec.ConfigValue<?>... keepVisible) {
            // With no keepVisible values, the rule has no folder filter and the condition governs
            // every entry in every folder.
            List<String> paths = Arrays.stream(keepVisible)
                    .map(cv -> String.join(".", cv.getPath()))
                    .collect(Collectors.toList());
            VisibilityChecker.register(
                    new FunctionalVisibilityRule(condition, paths));
        }
    }
}
