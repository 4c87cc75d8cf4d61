/*
 * Forwards each static call to SavedColorPalette with the same arguments and returns its result,
 * so both classes read and write one shared palette; add maps to save.
 */
package com.galvevo.booklinggear.screen.config.color;

import java.util.List;

/**
 * Legacy compatibility wrapper delegating to {@link SavedColorPalette}, which stores the palette via
 * {@link com.galvevo.booklinggear.data.MenuData}.
 */
@Deprecated
public final class SavedColorsJson {
    private SavedColorsJson() {
    }

    /**
     * Returns the palette's unmodifiable copy, not a separate list.
     */
    public static synchronized List<String> get() {
        return SavedColorPalette.slots();
    }

    /**
     * Returns a slot index, the index of an existing match, or -1.
     */
    public static synchronized int add(String hex) {
        return SavedColorPalette.save(hex);
    }

    public static synchronized String removeAt(int index) {
        return SavedColorPalette.removeAt(index);
    }

    public static synchronized int updateAt(int index, String hex) {
        return SavedColorPalette.updateAt(index, hex);
    }

    public static synchronized void clear() {
        SavedColorPalette.clear();
    }

    public static synchronized void reload() {
        SavedColorPalette.reload();
    }
}
