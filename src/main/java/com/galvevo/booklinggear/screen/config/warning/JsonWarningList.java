package com.galvevo.booklinggear.screen.config.warning;

import com.galvevo.booklinggear.BooklingGear;

import java.io.IOException;
import java.util.List;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Minimalistic class for persisting which JSON warnings are seen.
 */
@OnlyIn(Dist.CLIENT)
public final class JsonWarningList {

    private static final String KEY_COMMENT = "_comment";
    private static final String KEY_SEEN = "seen";

    /**
     * In-memory set of confirmed IDs shared by every caller; load() only adds to it, so loading
     * twice merges rather than replaces.
     */
    private static final java.util.Set<String> SEEN = new java.util.HashSet<>();

    private static final String OLD_FILE_NAME = "booklinggear_warning_data.json";
    private static final String FILE_NAME = "warning_data.json";

    private static final java.nio.file.Path MOD_CONFIG_DIR = net.neoforged.fml.loading.FMLPaths.CONFIGDIR.get().resolve("booklinggear");

    /**
     * The old file sits directly in the config directory, while the new one lives in the
     * booklinggear subfolder.
     */
    private static final java.nio.file.Path OLD_FILE = net.neoforged.fml.loading.FMLPaths.CONFIGDIR.get().resolve(OLD_FILE_NAME);
    private static final java.nio.file.Path FILE = MOD_CONFIG_DIR.resolve(FILE_NAME);

    private static final java.lang.reflect.Type TYPE_SET = new com.google.gson.reflect.TypeToken<java.util.Set<String>>() {}.getType();
    private static final com.google.gson.Gson GSON = new com.google.gson.GsonBuilder().setPrettyPrinting().create();

    private static final java.util.List<String> COMMENT_LINES = List.of(
            "BooklingGear warning tracker.",
            "Stores config warnings you\u2019ve confirmed.",
            "Each entry in \u201cseen\u201d is an internal warning ID.",
            "Remove IDs or delete this file to restore the warnings.",
            "This file holds no game progress, settings, or personal data."
    );

    // This class is not meant to be instantiated.
    private JsonWarningList() {
    }

    /**
     * Returns whether an identifier was seen (confirmed).
     *
     * @param id the identifier to check
     * @return {@code true}, if {@code id} has been seen
     */
    public static boolean isSeen(String id) {
        return SEEN.contains(id);
    }

    /**
     * Returns whether any warnings have been seen.
     * This will be {@code false}, if the save-file did not exist or is empty.
     *
     * @return {@code true}, if any warnings were seen
     */
    public static boolean hasWarnings() {
        return !SEEN.isEmpty();
    }

    /**
     * Marks an identifier as seen.
     *
     * @param id the identifier
     */
    public static void markSeen(String id) {
        // Disk is written only when the ID was new, so repeated calls for the same ID do no I/O.
        if (SEEN.add(id)) {
            save();
        }
    }

    /**
     * Resets all warnings to be shown again and saves immediately.
     */
    public static void reset() {
        SEEN.clear();
        save();
    }

    /**
     * Loads data from disk.
     * The directory will be created and any old save-file will be migrated.
     */
    public static void load() {
        // Migration runs first, so after a successful move FILE exists and the old path is not
        // read; if the move failed, the old file is read in place.
        ensureDirAndMigrate();

        // deterministically pick one file to read: prefer new, then old, else none
        java.nio.file.Path toRead = java.nio.file.Files.exists(FILE) ? FILE : (java.nio.file.Files.exists(OLD_FILE) ? OLD_FILE : null);
        if (toRead == null) return;

        try (java.io.Reader rd = java.nio.file.Files.newBufferedReader(toRead)) {
            com.google.gson.JsonElement root = com.google.gson.JsonParser.parseReader(rd);
            // Accepts both the object form with a "seen" array and a bare top-level array; any
            // other shape adds nothing.
            if (root.isJsonObject() && root.getAsJsonObject().has(KEY_SEEN)) {
                addAll(root.getAsJsonObject().getAsJsonArray(KEY_SEEN));
            } else if (root.isJsonArray()) {
                addAll(root.getAsJsonArray());
            }
        } catch (IOException | com.google.gson.JsonParseException | ClassCastException ignored) {
        }
    }

    /**
     * Saves all seen warnings to disk.
     * The directory will be created and any old save-file will be migrated.
     */
    public static void save() {
        ensureDirAndMigrate();

        // The "_comment" lines are rewritten on every save for people opening the file; load()
        // ignores them.
        com.google.gson.JsonObject out = new com.google.gson.JsonObject();
        // comment
        com.google.gson.JsonArray commentArr = new com.google.gson.JsonArray();
        COMMENT_LINES.forEach(commentArr::add);
        out.add(KEY_COMMENT, commentArr);
        // seen
        com.google.gson.JsonElement seenNode = GSON.toJsonTree(SEEN, TYPE_SET);
        out.add(KEY_SEEN, seenNode);

        // FILE is overwritten completely; I/O errors are swallowed, so memory and disk can differ
        // afterwards.
        try (java.io.Writer wr = java.nio.file.Files.newBufferedWriter(FILE)) {
            GSON.toJson(out, wr);
        } catch (IOException ignored) {
        }
    }

    private static void ensureDirAndMigrate() {
        try {
            // Does nothing if the folder exists; a failure is only logged, and later reads and
            // writes then fail without notice.
            java.nio.file.Files.createDirectories(MOD_CONFIG_DIR);
        } catch (IOException e) {
            BooklingGear.LOGGER.warn("Failed creating config folder {}", MOD_CONFIG_DIR, e);
        }
        // The move happens only when the new file is absent, so an existing new file is never
        // overwritten and the old file is left in place.
        if (java.nio.file.Files.exists(OLD_FILE) && !java.nio.file.Files.exists(FILE)) {
            try {
                java.nio.file.Files.move(OLD_FILE, FILE);
                BooklingGear.LOGGER.info("Moved warning tracker from {} to {}", OLD_FILE, FILE);
            } catch (IOException e) {
                BooklingGear.LOGGER.warn("Failed moving warning tracker from {} to {}", OLD_FILE, FILE, e);
            }
        }
    }

    private static void addAll(com.google.gson.JsonArray arr) {
        for (com.google.gson.JsonElement e : arr) {
            // Non-string entries such as numbers, objects or null are skipped.
            if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
                SEEN.add(e.getAsString());
            }
        }
    }
}
