/*
 * Keeps a client-side palette of at most eight saved colors as uppercase six-digit hex strings
 * without a leading '#'. The list is read lazily from MenuData on first use, and each change is
 * written back through MenuData right away. Every method that takes a hex string runs it through
 * normalizeHex first, so stored entries stay normalized and distinct. All public methods are
 * synchronized on the class and start with ensureLoaded, while reload throws away the cached list
 * and reads it again.
 */
package com.galvevo.booklinggear.screen.config.color;

import com.galvevo.booklinggear.data.MenuData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class SavedColorPalette {
    /**
     * Capacity limit: save and updateAt refuse to grow past it, and sanitize cuts longer stored
     * lists down to it.
     */
    public static final int SLOT_COUNT = 8;

    private static boolean loaded = false;
    private static List<String> colors = new ArrayList<>();

    private SavedColorPalette() {
    }

    public static synchronized List<String> slots() {
        ensureLoaded();
        // Hands out an unmodifiable copy, so callers cannot change the cached list without going
        // through the saving methods.
        return List.copyOf(colors);
    }

    /**
     * Returns the slot index, or -1 if the input is invalid or all eight slots are full. For
     * example, "#ff00aa" becomes "FF00AA": if that color is already in slot 2 it returns 2 without
     * writing, otherwise with three colors stored it is appended and returns 3.
     */
    public static synchronized int save(String hex) {
        ensureLoaded();
        String normalized = normalizeHex(hex);
        if (normalized == null) return -1;
        int existing = colors.indexOf(normalized);
        if (existing >= 0) return existing;
        if (colors.size() >= SLOT_COUNT) return -1;

        colors.add(normalized);
        saveToNbt();
        return colors.size() - 1;
    }

    public static synchronized String removeAt(int index) {
        ensureLoaded();
        // An index out of range returns an empty string instead of throwing, and nothing is
        // written.
        if (index < 0 || index >= colors.size()) return "";
        String removed = colors.remove(index);
        saveToNbt();
        return removed == null ? "" : removed;
    }

    /**
     * Accepts indexes 0..7, but only overwrites an existing slot or appends exactly at the end,
     * which keeps the list without gaps. With three colors stored, index 1 replaces, index 3
     * appends, and index 5 returns -1.
     */
    public static synchronized int updateAt(int index, String hex) {
        ensureLoaded();
        if (index < 0 || index >= SLOT_COUNT) return -1;
        String normalized = normalizeHex(hex);
        if (normalized == null) return -1;

        // Prevent duplicate entries: an already saved color keeps its existing slot.
        int existing = colors.indexOf(normalized);
        // An existing match wins even when it sits at a different index, and nothing is saved in
        // that case.
        if (existing >= 0) return existing;

        if (index < colors.size()) {
            colors.set(index, normalized);
            saveToNbt();
            return index;
        }

        if (index == colors.size() && colors.size() < SLOT_COUNT) {
            colors.add(normalized);
            saveToNbt();
            return index;
        }

        return -1;
    }

    public static synchronized void clear() {
        ensureLoaded();
        if (colors.isEmpty()) return;
        colors.clear();
        saveToNbt();
    }

    public static synchronized void reload() {
        // Clearing the flag makes the following ensureLoaded read MenuData again instead of
        // returning early.
        loaded = false;
        colors = new ArrayList<>();
        ensureLoaded();
    }

    private static void ensureLoaded() {
        if (loaded) return;
        loaded = true;
        colors = sanitize(MenuData.savedColors());
    }

    private static void saveToNbt() {
        MenuData.setSavedColors(colors);
    }

    /**
     * Keeps first occurrences in their original order, drops entries that fail normalizeHex and
     * duplicates found after normalizing, and stops at SLOT_COUNT. A null collection gives an
     * empty list.
     */
    private static List<String> sanitize(Collection<String> values) {
        List<String> result = new ArrayList<>(SLOT_COUNT);
        if (values == null) return result;

        for (String value : values) {
            if (result.size() >= SLOT_COUNT) break;
            String normalized = normalizeHex(value);
            if (normalized == null) continue;
            if (!result.contains(normalized)) result.add(normalized);
        }

        return result;
    }

    /**
     * Trims the value, strips one leading '#', and accepts exactly 6 or 8 hex digits; anything
     * else returns null. For 8 digits the first two are dropped, so "#80ff00aa" becomes "FF00AA".
     */
    private static String normalizeHex(String value) {
        if (value == null) return null;
        String normalized = value.trim();
        if (normalized.startsWith("#")) normalized = normalized.substring(1);

        if (normalized.length() != 6 && normalized.length() != 8) return null;
        for (int i = 0; i < normalized.length(); i++) {
            if (Character.digit(normalized.charAt(i), 16) < 0) return null;
        }

        // If the value includes alpha, keep only RGB.
        if (normalized.length() == 8) normalized = normalized.substring(2);
        return normalized.toUpperCase(java.util.Locale.ROOT);
    }
}
