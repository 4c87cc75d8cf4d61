package com.galvevo.booklinggear.api.visibility;

import java.util.Map;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;

/**
 * Determines whether a specific configuration entry should be excluded from the
 * configuration screen, based on arbitrary logic (e.g. the current state of
 * other settings).
 * <p>
 * Implementations *must* return a decisive boolean when they have an opinion and
 * {@code null} when they have no opinion about a certain entry. This is
 * important for combining rules, because a mod may amass multiple rules.
 */
@OnlyIn(Dist.CLIENT)
public interface VisibilityRule {

    /**
     * Evaluates whether the configuration value identified by {@code fullPath} should
     * be displayed in the configuration UI.
     *
     * @param fullPath       the full path of the configuration entry, using {@code .} as
     *                       a separator
     * @param currentValues  a map containing the current values of *controlling* entries;
     *                       implementations must *not* modify it
     * @return {@code true} if the entry should be shown, {@code false} if it should be
     *         hidden, or {@code null} if this rule does not apply to the supplied path.
     */
    @Nullable
    Boolean isVisible(String fullPath, Map<String, Object> currentValues);
}
