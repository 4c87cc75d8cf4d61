// Stand-in for Extra Gore's BloodEntityConfig (not its code): only what Bookling Gear calls, written from its callers.
package com.galvevo.extragore.json;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import net.neoforged.fml.loading.FMLPaths;

/**
 * The saved blood profiles. "default" is config/extragore/blood_entity_config.json; every other
 * profile is config/extragore/profiles/&lt;name&gt;/blood_entity_config.json. Each profile's
 * textures/ folder sits beside its file. The active profile's name is kept in
 * config/extragore/active_profile.txt.
 */
public final class BloodEntityConfig {
    private static final String DEFAULT = "default";
    private static final String FILE = "blood_entity_config.json";

    private BloodEntityConfig() {
    }

    /** The JSON file of the active profile. */
    public static File getConfigFile() throws IOException {
        return file(getActiveProfileName()).toFile();
    }

    /** "default" first, then the other profiles by name. */
    public static List<String> getProfileNames() throws IOException {
        List<String> names = new ArrayList<>(List.of(DEFAULT));
        if (Files.isDirectory(profiles())) {
            try (Stream<Path> folders = Files.list(profiles())) {
                folders.filter(folder -> Files.isRegularFile(folder.resolve(FILE)))
                        .map(folder -> folder.getFileName().toString()).sorted().forEach(names::add);
            }
        }
        return names;
    }

    /** The active profile; "default" when none was selected or the selected one is gone. */
    public static String getActiveProfileName() throws IOException {
        Path active = folder().resolve("active_profile.txt");
        String name = Files.isRegularFile(active) ? Files.readString(active).trim() : DEFAULT;
        return Files.isRegularFile(file(name)) ? name : DEFAULT;
    }

    /** Makes a profile the active one and loads it. */
    public static void selectProfile(String name) throws IOException {
        if (!getProfileNames().contains(name)) throw new IOException("There is no profile named " + name + ".");
        Files.createDirectories(folder());
        Files.writeString(folder().resolve("active_profile.txt"), name);
        load();
    }

    /** A new profile holding the built-in defaults. */
    public static void createProfile(String name) throws IOException {
        Path file = file(newName(name));
        Files.createDirectories(file.getParent());
        write(file);
    }

    /** Copies a profile with its textures and makes the copy the active profile. */
    public static void copyProfile(String source, String name) throws IOException {
        if (!getProfileNames().contains(source)) throw new IOException("There is no profile named " + source + ".");
        Path target = file(newName(name)).getParent();
        Files.createDirectories(target);
        Files.copy(file(source), target.resolve(FILE));
        Path textures = file(source).resolveSibling("textures");
        if (Files.isDirectory(textures)) {
            try (Stream<Path> files = Files.walk(textures)) {
                for (Path path : files.toList()) Files.copy(path, target.resolve(file(source).getParent().relativize(path).toString()));
            }
        }
        selectProfile(name);
    }

    /** Renames a profile other than "default"; the active profile stays active under its new name. */
    public static void renameProfile(String oldName, String newName) throws IOException {
        boolean active = getActiveProfileName().equals(oldName);
        Files.move(saved(oldName), file(newName(newName)).getParent());
        if (active) selectProfile(newName);
    }

    /** Deletes a profile other than "default"; removing the active one makes "default" active. */
    public static void removeProfile(String name) throws IOException {
        boolean active = getActiveProfileName().equals(name);
        try (Stream<Path> files = Files.walk(saved(name))) {
            for (Path path : files.sorted(Comparator.reverseOrder()).toList()) Files.delete(path);
        }
        if (active) selectProfile(DEFAULT);
    }

    /** Reads the active profile again (writing the default profile first when it is missing). */
    public static void load() throws IOException {
        Path defaults = file(DEFAULT);
        if (!Files.exists(defaults)) {
            Files.createDirectories(defaults.getParent());
            write(defaults);
        }
        Path active = getConfigFile().toPath();
        try {
            if (!JsonParser.parseString(Files.readString(active)).isJsonObject()) throw new JsonParseException("not a JSON object");
        } catch (JsonParseException e) {
            throw new IOException("The blood profile " + active + " cannot be read: " + e.getMessage(), e);
        }
    }

    private static Path folder() {
        return FMLPaths.CONFIGDIR.get().resolve("extragore");
    }

    private static Path profiles() {
        return folder().resolve("profiles");
    }

    private static Path file(String name) {
        return name.equals(DEFAULT) ? folder().resolve(FILE) : profiles().resolve(name).resolve(FILE);
    }

    /** The folder of a saved profile that may be renamed or removed. */
    private static Path saved(String name) throws IOException {
        if (name.equals(DEFAULT) || !getProfileNames().contains(name)) {
            throw new IOException("The profile " + name + " cannot be changed.");
        }
        return file(name).getParent();
    }

    /** A name for a new profile: lower case letters, digits and underscores, at most 48, not taken. */
    private static String newName(String name) throws IOException {
        if (!name.matches("[a-z0-9_]{1,48}")) throw new IOException("A profile name may hold only a-z, 0-9 and _ (at most 48).");
        if (getProfileNames().contains(name)) throw new IOException("A profile named " + name + " already exists.");
        return name;
    }

    private static void write(Path file) throws IOException {
        String json = new GsonBuilder().setPrettyPrinting().create().toJson(BloodEntityDefaultJson.createRoot());
        Files.writeString(file, json + System.lineSeparator(), StandardCharsets.UTF_8);
    }
}
