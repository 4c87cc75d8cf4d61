package com.galvevo.booklinggear.api.visibility.options;

import com.galvevo.booklinggear.api.visibility.VisibilityRule;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.jetbrains.annotations.Nullable;

@OnlyIn(Dist.CLIENT)
public final class MatchVisibilityRule implements VisibilityRule {

    private final ModConfigSpec.ConfigValue<?> controller;
    private final Object triggerValue;

    private final Set<String> visiblePaths;
    private final Set<String> affectedFolders = new HashSet<>();

    /**
     * Creates a visibility rule that compares the current value of {@code controller}
     * with {@code triggerValue}.
     *
     * @param controller   the {@link ModConfigSpec.ConfigValue} that determines the
     *                     "mode" (e.g. a boolean or enum).
     * @param triggerValue the concrete value that makes the managed entries visible.
     * @param visiblePaths optional list of dot‑separated config paths that are only
     *                     visible when {@code controller == triggerValue}; when empty,
     *                     every entry in the affected folders is managed.
     */
    public MatchVisibilityRule(ModConfigSpec.ConfigValue<?> controller,
                               Object triggerValue,
                               Collection<String> visiblePaths) {
        this.controller = controller;
        this.triggerValue = triggerValue;

        this.visiblePaths = Set.copyOf(visiblePaths);

        // The controller's own folder is always affected, so an empty path list still limits the
        // rule to that folder rather than to everything.
        affectedFolders.add(firstSegment(String.join(".", controller.getPath())));
        for (String path : visiblePaths) affectedFolders.add(firstSegment(path));
    }

    /**
     * Returns the first component of the given dot‑separated path.
     *
     * @param path the config path, e.g. {@code "general.enable_animals"}.
     * @return the root segment before the first dot, e.g. {@code "general"}.
     */
    private static String firstSegment(String path) {
        int idx = path.indexOf('.');
        return (idx < 0) ? path : path.substring(0, idx);
    }

    @Override
    @Nullable
    public Boolean isVisible(String fullPath, Map<String, Object> currentValues) {
        // Unlike FunctionalVisibilityRule, affectedFolders is never empty here, so paths outside
        // these folders always get no opinion.
        if (!affectedFolders.contains(firstSegment(fullPath)))
            return null;

        // The controller path is rebuilt on each call in the same dotted form used as keys in
        // currentValues.
        String ctrlPath = String.join(".", controller.getPath());
        // Never hide the controller itself
        if (fullPath.equals(ctrlPath))
            return true;

        boolean manageAllInFolder = visiblePaths.isEmpty();
        boolean manageThisEntry   = manageAllInFolder || visiblePaths.contains(fullPath);

        if (!manageThisEntry)
            return null;                 // not part of this rule

        // A value in currentValues wins over the controller's stored value. A key present with
        // null stays null rather than falling back.
        Object liveVal = currentValues.getOrDefault(ctrlPath, controller.get());
        // Objects.equals compares with equals, so an Integer trigger never matches a Long value.
        return Objects.equals(liveVal, triggerValue);
    }
}
