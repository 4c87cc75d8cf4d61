/*
 * Old-package alias of the api VisibilityRule, so rules written against it can be registered with
 * either checker.
 */
package com.galvevo.booklinggear.screen.config.visibility;

import java.util.Map;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;

/**
 * Deprecated compatibility interface.
 *
 * <p>Use {@link com.galvevo.booklinggear.api.visibility.VisibilityRule} instead.</p>
 */
@Deprecated
@OnlyIn(Dist.CLIENT)
public interface VisibilityRule extends com.galvevo.booklinggear.api.visibility.VisibilityRule {
    /**
     * A rule may return null as well as true or false.
     */
    @Override
    @Nullable Boolean isVisible(String fullPath, Map<String, Object> currentVals);
}
