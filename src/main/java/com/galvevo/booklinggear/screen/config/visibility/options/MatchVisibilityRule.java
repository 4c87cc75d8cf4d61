package com.galvevo.booklinggear.screen.config.visibility.options;

import com.galvevo.booklinggear.screen.config.visibility.VisibilityRule;

import java.util.Collection;
import java.util.Map;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.jetbrains.annotations.Nullable;

/**
 * Conditional visibility through exact matching of the trigger value.
 *
 @deprecated You must use {@link com.galvevo.booklinggear.api.visibility.options.MatchVisibilityRule} instead.
 This class is retained only for compatibility.
 */
@Deprecated
@OnlyIn(Dist.CLIENT)
public final class MatchVisibilityRule implements VisibilityRule {
    
    /**
     * Wraps the API rule so callers of the deprecated type get exactly the same visibility
     * results.
     */
    private final com.galvevo.booklinggear.api.visibility.options.MatchVisibilityRule rule;

    public MatchVisibilityRule(ModConfigSpec.ConfigValue<?> controller, Object triggerValue, Collection<String> visiblePaths) {
        // Arguments are forwarded unchanged to the API rule.
        this.rule = new com.galvevo.booklinggear.api.visibility.options.MatchVisibilityRule(controller, triggerValue, visiblePaths);
    }
    
    @Nullable
    @Override
    public Boolean isVisible(String fullPath, Map<String, Object> currentValues) {
        // A null result from the wrapped rule is passed on as is.
        return this.rule.isVisible(fullPath, currentValues);
    }
}
