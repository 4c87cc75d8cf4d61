package com.galvevo.booklinggear.screen.config.visibility.options;

import com.galvevo.booklinggear.screen.config.visibility.VisibilityRule;

import java.util.Collection;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;

/**
 * Conditional visibility through a BooleanSupplier.
 *
 @deprecated You must use {@link com.galvevo.booklinggear.api.visibility.options.FunctionalVisibilityRule} instead.
 This class is retained only for compatibility.
 The underlying function is no longer directly exposed.
 */
@Deprecated
@OnlyIn(Dist.CLIENT)
public final class FunctionalVisibilityRule implements VisibilityRule {

    /**
     * All behaviour is delegated to this API rule; this class only keeps the deprecated type
     * working for existing callers.
     */
    private final com.galvevo.booklinggear.api.visibility.options.FunctionalVisibilityRule rule;

    public FunctionalVisibilityRule(BooleanSupplier condition, Collection<String> visiblePaths) {
        this.rule = new com.galvevo.booklinggear.api.visibility.options.FunctionalVisibilityRule(condition, visiblePaths);
    }

    @Nullable
    @Override
    public Boolean isVisible(String fullPath, Map<String, Object> currentValues) {
        // Whatever the wrapped rule returns, including null, is passed back unchanged.
        return this.rule.isVisible(fullPath, currentValues);
    }
}
