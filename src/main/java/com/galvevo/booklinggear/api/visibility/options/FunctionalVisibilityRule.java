package com.galvevo.booklinggear.api.visibility.options;

import com.galvevo.booklinggear.api.visibility.VisibilityRule;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;

@OnlyIn(Dist.CLIENT)
public final class FunctionalVisibilityRule implements VisibilityRule {

    private final BooleanSupplier condition;
    private final Set<String> visiblePaths;
    private final Set<String> affectedFolders = new HashSet<>();

    /**
     * Creates a visibility rule driven by an arbitrary condition.
     *
     * @param condition    decides whether the managed entries are visible.
     * @param visiblePaths optional list of dot-separated config paths that are
     *                     only visible when {@code condition} resolves to
     *                     {@code true}; when empty, every entry is managed.
     */
    public FunctionalVisibilityRule(BooleanSupplier condition, Collection<String> visiblePaths) {
        this.condition = condition;
        // Set.copyOf drops duplicate paths and throws on a null path.
        this.visiblePaths = Set.copyOf(visiblePaths);

        // An empty list leaves affectedFolders empty, which isVisible treats as every folder.
        if (visiblePaths.isEmpty()) return;
        for (String p : visiblePaths) affectedFolders.add(firstSegment(p));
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
        // Entries outside the listed paths' top-level folders get no opinion, e.g. paths
        // {"general.a"} leave "mobs.b" alone.
        if (!affectedFolders.isEmpty() && !affectedFolders.contains(firstSegment(fullPath)))
            return null;

        boolean manageAllInFolder = visiblePaths.isEmpty();
        boolean manageThisEntry   = manageAllInFolder || visiblePaths.contains(fullPath);

        if (!manageThisEntry)
            return null;

        // Listed entries, or all entries when the list is empty, follow the condition, read afresh
        // on each call.
        return condition.getAsBoolean();
    }
}
