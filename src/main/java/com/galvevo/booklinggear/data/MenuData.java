/*
 * Keeps two menu preferences, a comments toggle and a saved color palette, in the "menu" NBT file
 * of the "booklinggear" namespace through NbtDataStorage. Every public accessor first runs
 * ensureInitialized, which writes a missing toggle as true and, when no palette list is stored
 * yet, imports one from an older JSON file in the config folder. The static initialized flag
 * records that both entries are known to be on disk; a failed write clears it so the next call
 * checks and repairs the file again.
 */
package com.galvevo.booklinggear.data;

import com.galvevo.booklinggear.BooklingGear;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.neoforged.fml.loading.FMLPaths;

/**
 * Persistent menu preferences that should be available before a menu has
 * been opened.
 */
public final class MenuData {
    private static final String DATA_NAME = "menu";
    private static final String COMMENTS_ENABLED_KEY = "commentsEnabled";
    private static final String SAVED_COLORS_KEY = "savedColors";

    private static boolean initialized;

    private MenuData() {
    }

    public static boolean commentsEnabled() {
        ensureInitialized();
        // A missing key, or one stored with a non-byte type, yields true, which matches the
        // default that initialization writes.
        return NbtDataStorage.getBoolean("booklinggear", DATA_NAME,
                COMMENTS_ENABLED_KEY, true);
    }

    public static void setCommentsEnabled(boolean enabled) {
        ensureInitialized();
        // The write fails when the existing file cannot be read; storage then moves that file
        // aside, so clearing the flag makes the next call rebuild the defaults in a fresh file.
        if (!NbtDataStorage.setBoolean("booklinggear", DATA_NAME,
                COMMENTS_ENABLED_KEY, enabled)) {
            initialized = false;
        }
    }

    public static List<String> savedColors() {
        ensureInitialized();
        CompoundTag data = NbtDataStorage.load("booklinggear", DATA_NAME);
        // An absent key or a list of another element type comes back as an empty list, so the
        // result is never null.
        ListTag values = data.getList(SAVED_COLORS_KEY, Tag.TAG_STRING);
        List<String> colors = new ArrayList<>(values.size());
        for (int i = 0; i < values.size(); i++) {
            colors.add(values.getString(i));
        }
        return List.copyOf(colors);
    }

    public static void setSavedColors(List<String> colors) {
        // Every entry is checked inside the loop before the update runs, so a null color throws
        // without touching the stored palette.
        Objects.requireNonNull(colors, "colors");
        ensureInitialized();
        ListTag values = new ListTag();
        for (String color : colors) {
            values.add(StringTag.valueOf(Objects.requireNonNull(color, "color")));
        }
        // Replaces the whole palette list while leaving the comments toggle and any other keys in
        // the file as they are.
        if (!NbtDataStorage.update("booklinggear", DATA_NAME,
                data -> data.put(SAVED_COLORS_KEY, values))) {
            initialized = false;
        }
    }

    /**
     * Returns an empty list when the legacy file is absent, and null when it exists but cannot be
     * read or holds no color array, so the caller can tell "nothing to import" from "import
     * failed".
     */
    private static ListTag readLegacyColors() {
        ListTag result = new ListTag();
        Path file = FMLPaths.CONFIGDIR.get()
                .resolve("booklinggear")
                .resolve("saved_colors.json");
        if (Files.notExists(file)) {
            return result;
        }

        try (BufferedReader reader = Files.newBufferedReader(file)) {
            JsonElement root = JsonParser.parseReader(reader);
            // The legacy root may be either an object with a "colors" member or a bare array.
            JsonElement values = root.isJsonObject()
                    ? root.getAsJsonObject().get("colors")
                    : root;
            if (values == null || !values.isJsonArray()) {
                throw new IOException("Expected a saved color array");
            }
            List<String> seen = new ArrayList<>();
            for (JsonElement element : values.getAsJsonArray()) {
                if (!element.isJsonPrimitive()
                        || !element.getAsJsonPrimitive().isString()) {
                    continue;
                }
                String color = element.getAsString().trim();
                if (color.startsWith("#")) {
                    color = color.substring(1);
                }
                // Accepts six or eight hex digits in any case once a leading '#' is stripped;
                // non-string entries and other lengths are skipped rather than failing the import.
                if (!color.matches("(?i)[0-9a-f]{6}([0-9a-f]{2})?")) {
                    continue;
                }
                // The leading pair is dropped from eight-digit values: " #80ff00aa " trims to
                // "#80ff00aa", loses the '#', becomes "ff00aa" and is stored as "FF00AA".
                if (color.length() == 8) {
                    color = color.substring(2);
                }
                color = color.toUpperCase(Locale.ROOT);
                // Duplicates are compared after normalization, so "#ff00aa" and "FF00AA" count
                // once.
                if (seen.contains(color)) {
                    continue;
                }
                seen.add(color);
                result.add(StringTag.valueOf(color));
                // Import stops at the eighth distinct color; later entries are ignored.
                if (seen.size() == 8) {
                    break;
                }
            }
            return result;
        } catch (Exception exception) {
            BooklingGear.LOGGER.warn(
                    "Could not import saved colors from {}", file, exception);
            return null;
        }
    }

    private static synchronized void ensureInitialized() {
        if (initialized) {
            return;
        }

        CompoundTag existing = NbtDataStorage.load("booklinggear", DATA_NAME);
        // Fast path: when both keys already exist with the right types, no legacy file is read and
        // nothing is written.
        if (existing.contains(COMMENTS_ENABLED_KEY, Tag.TAG_BYTE)
                && existing.contains(SAVED_COLORS_KEY, Tag.TAG_LIST)) {
            initialized = true;
            return;
        }

        boolean hasPalette = existing.contains(SAVED_COLORS_KEY, Tag.TAG_LIST);
        // The legacy file is only consulted when no palette is stored, so an existing palette is
        // never overwritten by the import.
        ListTag legacyColors = hasPalette ? null : readLegacyColors();
        // Each key is checked again inside the update because the stored data may differ from the
        // earlier load; a null import result leaves the palette key absent.
        boolean saved = NbtDataStorage.update("booklinggear", DATA_NAME, data -> {
            if (!data.contains(COMMENTS_ENABLED_KEY, Tag.TAG_BYTE)) {
                data.putBoolean(COMMENTS_ENABLED_KEY, true);
            }
            if (!data.contains(SAVED_COLORS_KEY, Tag.TAG_LIST)
                    && legacyColors != null) {
                data.put(SAVED_COLORS_KEY, legacyColors);
            }
        });
        // Stays false when the save failed or the legacy import returned null, so the next
        // accessor retries; a missing legacy file gives an empty list and counts as done.
        initialized = saved && (hasPalette || legacyColors != null);
    }
}
