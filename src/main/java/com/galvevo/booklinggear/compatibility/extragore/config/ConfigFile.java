/*
 * Loads a JSON blood-effect configuration strictly, keeping the live tree next to a snapshot of
 * the bytes and tree last written, and validates it with values inherited from built-in defaults,
 * then file defaults, then each group. Callers open a file, edit the tree directly or through
 * moveGroup and saveProfile, and call save. isDirty compares the live tree and group order against
 * the snapshot and also counts staged texture imports. Texture imports are staged per owning
 * group, checked against filename clashes and a size budget, and committed together with the new
 * bytes. Static helpers normalize group names and entity ids and cycle enum overrides where null
 * means inherit.
 */
package com.galvevo.booklinggear.compatibility.extragore.config;

import com.galvevo.booklinggear.BooklingGear;
import com.galvevo.booklinggear.compatibility.extragore.profile.Message;
import com.galvevo.booklinggear.compatibility.extragore.texture.TextureImport;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class ConfigFile {
    /**
     * Pretty-printed output with nulls serialized, so an explicit null override (read as inherit)
     * is still in the file after a save.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().serializeNulls().create();
    private static final Set<String> ROOT_KEYS = Set.of("version", "defaults", "groups");
    /**
     * Keys allowed in the defaults section; GROUP_KEYS below adds only "entities".
     */
    private static final Set<String> VALUE_KEYS = Set.of(
        "color", "style", "amalgamation", "brightness", "count", "speed", "dripChance", "viscosity", "scale", "life");
    private static final Set<String> GROUP_KEYS = Set.of("color", "style", "amalgamation", "brightness", "count", "speed", "dripChance",
        "viscosity", "scale", "life", "entities");
    /**
     * These fields hold {min, max} objects and are merged key by key in inherit instead of
     * replaced whole.
     */
    private static final Set<String> RANGE_FIELDS = Set.of("speed", "scale", "life");
    private static final Set<String> RANGE_KEYS = Set.of("min", "max");

    private final Path path;
    private final JsonObject root;
    /**
     * Snapshot of the last written file; isDirty compares against savedRoot, and save reuses
     * savedBytes when only texture imports changed.
     */
    private byte[] savedBytes;
    private JsonObject savedRoot;
    /**
     * Staged images keyed by owning group name and then by variant index; a null owner means the
     * defaults section, and saveProfile uses "" for a profile that was inherited.
     */
    private final Map<String, Map<Integer, TextureImport.Staged>> textureImports = new HashMap<>();

    private ConfigFile(Path path, byte[] savedBytes, JsonObject root) {
        this.path = path;
        this.savedBytes = savedBytes;
        this.root = root;
        // Deep copy so later edits to root never reach the snapshot.
        this.savedRoot = root.deepCopy();
    }

    /**
     * Opens the file at the path SavedProfiles supplies.
     */
    public static ConfigFile open() throws IOException { return open(SavedProfiles.configPath()); }

    /**
     * The path is made absolute and normalized before use, and the raw bytes are kept so an
     * unchanged configuration can be written back byte for byte.
     */
    public static ConfigFile open(Path targetPath) throws IOException {
        Path path = targetPath.toAbsolutePath().normalize();
        if (!Files.isRegularFile(path)) throw Message.of("error.config.missing_file", path.toString()).exception();
        byte[] bytes = Files.readAllBytes(path);
        JsonObject root;
        try (JsonReader reader = new JsonReader(new StringReader(new String(bytes, StandardCharsets.UTF_8)))) {
            reader.setLenient(false);
            JsonElement parsed = readJson(reader);
            // Anything left after the root value, or a root that is not an object, is refused;
            // runtime failures from parsing are rewrapped as one read error carrying the original
            // message.
            if (reader.peek() != JsonToken.END_DOCUMENT || !parsed.isJsonObject()) {
                throw Message.of("error.config.root_object").exception();
            }
            root = parsed.getAsJsonObject();
        } catch (RuntimeException e) {
            throw Message.of("error.config.read", String.valueOf(e.getMessage())).exception(e);
        }

        // A missing section is created empty so later code can call getAsJsonObject("groups")
        // directly; a section of another type stops the open.
        for (String key : List.of("defaults", "groups")) {
            if (!root.has(key)) root.add(key, new JsonObject());
            else if (!root.get(key).isJsonObject()) throw Message.of("error.config.section_object", "root." + key).exception();
        }
        // This check runs after parsing, so a well-formed file still fails to open when it throws.
        ExtraGoreDefaults.requireAvailable();
        return new ConfigFile(path, bytes, root);
    }

    /**
     * Builds the tree token by token rather than through Gson's own parser, so a repeated key is
     * an error naming the reader path instead of one value silently replacing the other.
     */
    private static JsonElement readJson(JsonReader reader) throws IOException {
        return switch (reader.peek()) {
            case BEGIN_OBJECT -> {
                JsonObject object = new JsonObject();
                reader.beginObject();
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    if (object.has(name)) {
                        throw Message.of("error.config.duplicate_key", name, reader.getPath()).exception();
                    }
                    object.add(name, readJson(reader));
                }
                reader.endObject();
                yield object;
            }
            case BEGIN_ARRAY -> {
                JsonArray array = new JsonArray();
                reader.beginArray();
                while (reader.hasNext()) array.add(readJson(reader));
                reader.endArray();
                yield array;
            }
            case STRING -> new JsonPrimitive(reader.nextString());
            // Numbers go from their text straight to BigDecimal, so a value such as
            // 12345678901234567890 or 0.10 keeps its written digits instead of passing through
            // double.
            case NUMBER -> new JsonPrimitive(new BigDecimal(reader.nextString()));
            case BOOLEAN -> new JsonPrimitive(reader.nextBoolean());
            case NULL -> {
                reader.nextNull();
                yield JsonNull.INSTANCE;
            }
            // Any other token stops parsing with an error naming the reader path.
            default -> throw Message.of("error.config.unexpected_token", reader.getPath()).exception();
        };
    }

    public JsonObject root() { return root; }
    public Path path() { return path; }

    /**
     * Gson objects keep insertion order, so moving a group means rebuilding the object. The target
     * is clamped: with three groups, 10 becomes 2 and -5 becomes 0. Moving "a" in [a, b, c] to 2
     * removes it to give [b, c], then inserts it to give [b, c, a]. False is returned for a
     * missing group or when the position would not change.
     */
    public boolean moveGroup(String group, int targetIndex) {
        if (group == null || !(root.get("groups") instanceof JsonObject groups) || !groups.has(group)) return false;
        List<String> order = new ArrayList<>(groups.keySet());
        int from = order.indexOf(group);
        int to = Math.max(0, Math.min(targetIndex, order.size() - 1));
        if (from == to) return false;
        order.remove(from);
        order.add(to, group);
        JsonObject reordered = new JsonObject();
        for (String key : order) reordered.add(key, groups.get(key));
        root.add("groups", reordered);
        return true;
    }

    /**
     * Staged imports count only while their owner still exists, as filtered in
     * activeTextureImports.
     */
    public boolean isDirty() {
        return !sameConfiguration(root, savedRoot) || !activeTextureImports().isEmpty();
    }

    /**
     * JsonObject.equals compares members as a map and ignores order, so a change made only by
     * moveGroup would go unseen without the separate key-list comparison below.
     */
    private static boolean sameConfiguration(JsonObject current, JsonObject saved) {
        if (!current.equals(saved)) return false;
        if (!(current.get("groups") instanceof JsonObject currentGroups) || !(saved.get("groups") instanceof JsonObject savedGroups)) {
            return true;
        }
        return List.copyOf(currentGroups.keySet()).equals(List.copyOf(savedGroups.keySet()));
    }

    /**
     * Returns an immutable copy of the prepared images staged for that owner, or an empty map when
     * none are staged.
     */
    public Map<Integer, TextureImport.Prepared> pendingTextures(String originalGroup) {
        Map<Integer, TextureImport.Prepared> pending = new HashMap<>();
        for (var entry : textureImports.getOrDefault(originalGroup, Map.of()).entrySet()) {
            pending.put(entry.getKey(), entry.getValue().image());
        }
        return Map.copyOf(pending);
    }

    public void replaceTextureImports(String originalGroup, String finalGroup,
            Map<Integer, TextureImport.Prepared> prepared) throws IOException {
        // For the defaults section (finalGroup null), key -1 fills variants 0 to 3, and explicit
        // keys then replace single slots: {-1: A, 2: B} gives {0: A, 1: A, 2: B, 3: A}. For a
        // named group, -1 is kept as its own entry.
        Map<Integer, TextureImport.Prepared> replacement = new HashMap<>();
        // A universal fallback supplies all four defaults as one generated set.
        if (finalGroup == null && prepared.containsKey(-1)) {
            for (int variant = 0; variant < 4; variant++) replacement.put(variant, prepared.get(-1));
        }
        // Explicit variant entries intentionally override/replace the fallback set.
        for (var entry : prepared.entrySet()) {
            if (finalGroup == null && entry.getKey() == -1) continue;
            replacement.put(entry.getKey(), entry.getValue());
        }
        // Images already staged for the original group are handed to staging again.
        Map<Integer, TextureImport.Staged> prior = textureImports.getOrDefault(originalGroup, Map.of());
        Map<Integer, TextureImport.Staged> staged = TextureImport.stageProfile(path, finalGroup, replacement, prior);

        // No new destination may match a texture filename owned by defaults or another group.
        for (TextureImport.Staged image : staged.values()) {
            String destination = image.destination().getFileName().toString();
            if (finalGroup != null) rejectTextureAlias(destination, null);
            for (String groupName : root.getAsJsonObject("groups").keySet()) {
                if (!groupName.equals(originalGroup) && !groupName.equals(finalGroup)) {
                    rejectTextureAlias(destination, groupName);
                }
            }
        }

        // The new staging map is built on the side, dropping entries under both the old and new
        // owner, and replaces the field only after every check passes, so a failure leaves the
        // earlier staging in place.
        Map<String, Map<Integer, TextureImport.Staged>> projected = new HashMap<>(textureImports);
        projected.remove(originalGroup);
        projected.remove(finalGroup);
        if (!staged.isEmpty()) projected.put(finalGroup, Map.copyOf(staged));
        long bytes = 0L;
        int variants = 0;
        Set<String> destinations = new HashSet<>();
        for (Map<Integer, TextureImport.Staged> group : projected.values()) {
            for (TextureImport.Staged image : group.values()) {
                variants += image.targetCount();
                bytes += image.retainedBytes();
                // Lower-casing with Locale.ROOT makes paths that differ only in case a conflict,
                // matching the case-insensitive alias check.
                if (!destinations.add(image.destination().toString().toLowerCase(Locale.ROOT))) {
                    throw Message.of("error.config.texture_filename_conflict").exception();
                }
            }
        }
        // The budget covers every staged group together: at most 64 target variants and 67108864
        // bytes (64 × 1024 × 1024) retained.
        if (variants > 64 || bytes > 67108864L) {
            throw Message.of("error.config.texture_budget").exception();
        }
        textureImports.clear();
        textureImports.putAll(projected);
    }

    private static void rejectTextureAlias(String destination, String group) throws IOException {
        // The defaults section owns variants 0 to 3; a named group also owns variant -1, so its
        // loop starts one lower. Names are compared ignoring case.
        for (int variant = group == null ? 0 : -1; variant < 4; variant++) {
            String owned;
            try {
                owned = TextureImport.filename(group, variant);
            } catch (IOException ignored) {
                continue; // A name without a valid filename cannot collide.
            }
            if (destination.equalsIgnoreCase(owned)) {
                throw Message.of("error.config.texture_alias", destination,
                    group == null ? Message.of("error.config.texture_owner_defaults")
                        : Message.of("error.config.texture_owner_group", group)).exception();
            }
        }
    }

    /**
     * Repeats the alias checks at save time against the current group list, since groups may have
     * been added or renamed after the images were staged; owners that no longer exist are skipped.
     */
    private void validateFinalTextureOwners() throws IOException {
        JsonObject groups = root.getAsJsonObject("groups");
        for (var entry : textureImports.entrySet()) {
            String owner = entry.getKey();
            if (owner != null && !groups.has(owner)) continue;
            for (TextureImport.Staged image : entry.getValue().values()) {
                String destination = image.destination().getFileName().toString();
                if (owner != null) rejectTextureAlias(destination, null);
                for (String groupName : groups.keySet()) {
                    if (!groupName.equals(owner)) rejectTextureAlias(destination, groupName);
                }
            }
        }
    }

    /**
     * Forgets the images staged for that owner key.
     */
    public void discardTextureImports(String originalGroup) { textureImports.remove(originalGroup); }

    private List<TextureImport.Staged> activeTextureImports() {
        List<TextureImport.Staged> active = new ArrayList<>();
        JsonObject groups = root.getAsJsonObject("groups");
        for (var entry : textureImports.entrySet()) {
            // Imports owned by a group that is no longer present are skipped.
            if (entry.getKey() != null && !groups.has(entry.getKey())) continue;
            active.addAll(entry.getValue().values());
        }
        // Sorted by destination path so the list handed to commit comes out in the same order each
        // time.
        active.sort(Comparator.comparing(image -> image.destination().toString()));
        return active;
    }

    /** Extra Gore's built-in defaults. */
    public static JsonObject builtinDefaults() { return ExtraGoreDefaults.get(); }

    /**
     * Checks a defaults object with itself as the inherited source, so style-dependent fields are
     * resolved from the same object.
     */
    static List<Message> builtinDefaultErrors(JsonObject defaults) {
        List<Message> errors = new ArrayList<>();
        allowedKeys(defaults, VALUE_KEYS, "root.defaults", errors);
        validateValues(defaults, defaults, "root.defaults", errors);
        return errors;
    }

    /**
     * English text of each validation message, in the same order.
     */
    public List<String> validate() {
        List<String> errors = new ArrayList<>();
        for (Message error : validationMessages()) errors.add(error.english());
        return errors;
    }

    /**
     * Collects every problem rather than stopping at the first, except when the built-in defaults
     * cannot be loaded. "version" must be exactly the integer 1. File defaults are checked against
     * the built-ins and then merged over them, so each group is checked against built-ins plus
     * file defaults.
     */
    public List<Message> validationMessages() {
        List<Message> errors = new ArrayList<>();
        allowedKeys(root, ROOT_KEYS, "root", errors);
        if (root.has("version")) {
            // An omitted "version" is allowed; an explicit null is an error.
            if (root.get("version").isJsonNull()) errors.add(Message.of("error.config.version"));
            else number(root, "version", "root", true, 1, 1, errors);
        }

        JsonObject defaults = object(root, "defaults", "root", false, errors);
        JsonObject groups = object(root, "groups", "root", false, errors);
        JsonObject inherited;
        try {
            inherited = builtinDefaults();
        } catch (ExtraGoreDefaults.Unavailable unavailable) {
            errors.add(unavailable.message);
            return errors;
        }
        if (defaults != null) {
            allowedKeys(defaults, VALUE_KEYS, "root.defaults", errors);
            validateValues(defaults, inherited, "root.defaults", errors);
            inherited = inherit(defaults, inherited);
        }
        if (groups == null) return errors;

        for (var entry : groups.entrySet()) {
            String location = "root.groups." + entry.getKey();
            if (entry.getKey().trim().isEmpty()) errors.add(Message.of("error.config.blank_group"));
            if (!entry.getValue().isJsonObject()) {
                errors.add(Message.of("error.config.object", location));
                continue;
            }
            JsonObject group = entry.getValue().getAsJsonObject();
            allowedKeys(group, GROUP_KEYS, location, errors);
            validateValues(group, inherited, location, errors);
            // A group without an entities array gets one error and its entity checks are skipped.
            JsonElement entities = group.get("entities");
            if (entities == null || !entities.isJsonArray()) {
                errors.add(Message.of("error.config.entities_array", location + ".entities"));
                continue;
            }
            Map<String, String> seen = new HashMap<>();
            int index = 0;
            for (JsonElement raw : entities.getAsJsonArray()) {
                // The index advances for every element, including rejected ones, so each location
                // matches the array position.
                String item = location + ".entities[" + index++ + "]";
                if (!raw.isJsonPrimitive() || !raw.getAsJsonPrimitive().isString()) {
                    errors.add(Message.of("error.config.entity_string", item));
                    continue;
                }
                String id = normalizeEntityId(raw.getAsString());
                if (id == null) errors.add(Message.of("error.config.entity_invalid", item));
                else {
                    // Duplicates are found after normalization: "Zombie" and "minecraft:zombie"
                    // both become "minecraft:zombie", and the error names the first location.
                    String previous = seen.putIfAbsent(id, item);
                    if (previous != null) errors.add(Message.of("error.config.entity_duplicate", id, previous, item));
                }
            }
        }
        return errors;
    }

    /** Lower snake_case ASCII form of a group name. */
    public static String normalizeGroupName(String name) {
        // Trace for "HTTPServer Blood": the first split gives "HTTP_Server Blood", lower-casing
        // gives "http_server blood", and the run of non-alphanumerics becomes "_", giving
        // "http_server_blood". NFKD plus mark removal turns "Café" into "Cafe".
        return Normalizer.normalize(name, Normalizer.Form.NFKD).replaceAll("\\p{M}+", "")
            .replaceAll("([A-Z]+)([A-Z][a-z])", "$1_$2")
            .replaceAll("([a-z0-9])([A-Z])", "$1_$2")
            .toLowerCase(Locale.ROOT)
            .replaceAll("[^a-z0-9]+", "_")
            .replaceAll("^_+|_+$", "");
    }

    /**
     * Ignores the current name, then rejects names equal to an existing group name or its
     * normalized form. An empty name is never available.
     */
    public boolean isGroupNameAvailable(String name, String currentName) {
        // The candidate itself is not normalized: with an existing "Dark Café", "dark_cafe" is
        // refused because it equals the normalized form.
        if (name.isEmpty()) return false;
        JsonObject groups = root.getAsJsonObject("groups");
        for (String existing : groups.keySet()) {
            if (existing.equals(currentName)) continue;
            if (name.equals(existing) || name.equals(normalizeGroupName(existing))) return false;
        }
        return true;
    }

    /**
     * Trimmed and lower-cased; no colon adds the "minecraft:" namespace and a leading colon gets
     * "minecraft" before it, so " Zombie " and ":zombie" both become "minecraft:zombie". A second
     * colon, as in "a:b:c", fails the pattern and returns null, as does blank input.
     */
    public static String normalizeEntityId(String raw) {
        String id = raw.trim().toLowerCase(Locale.ROOT);
        if (id.isEmpty()) return null;
        if (!id.contains(":")) id = "minecraft:" + id;
        else if (id.startsWith(":")) id = "minecraft" + id;
        return id.matches("[a-z0-9_.-]+:[a-z0-9/._-]+") ? id : null;
    }

    private static void validateValues(JsonObject values, JsonObject inherited, String location, List<Message> errors) {
        // Color accepts a "#" prefix, then a "0x" prefix, then 6 or 8 hex digits, so "#FF0000",
        // "0x80ff0000" and even "#0xff0000" pass.
        String color = string(values, "color", location, errors);
        if (color != null) {
            String value = color.trim();
            if (value.startsWith("#")) value = value.substring(1);
            if (value.startsWith("0x") || value.startsWith("0X")) value = value.substring(2);
            if (!value.matches("(?i)([0-9a-f]{6}|[0-9a-f]{8})")) errors.add(Message.of("error.config.color", location + ".color"));
        }
        choice(values, "style", location, errors);
        choice(values, "brightness", location, errors);
        number(values, "count", location, true, 0, 10_000, errors);
        number(values, "viscosity", location, false, 0, 1, errors);
        // Style comes from this object or, when absent or null, from the inherited values.
        // Amalgamation and dripChance are value-checked only for defaults or when the resolved
        // style reports surface options; elsewhere they are allowed keys but left unchecked.
        JsonElement style = present(values, "style") ? values.get("style") : inherited.get("style");
        ExtraGoreEnums.Style resolvedStyle = style != null && style.isJsonPrimitive() && style.getAsJsonPrimitive().isString()
            ? ExtraGoreEnums.style(style.getAsString()) : null;
        if (location.equals("root.defaults") || resolvedStyle != null && resolvedStyle.surfaceOptions()) {
            choice(values, "amalgamation", location, errors);
            number(values, "dripChance", location, false, 0, 1, errors);
        }
        // speed is 0 to 5 with no order check, scale is 0.001 to 10 and ordered, and life is an
        // integer from 1 to 24000 and ordered.
        range(values, inherited, "speed", location, false, 0, 5, false, errors);
        range(values, inherited, "scale", location, false, 0.001, 10, true, errors);
        range(values, inherited, "life", location, true, 1, 24_000, true, errors);
    }

    private static void range(JsonObject values, JsonObject inherited, String key, String location,
            boolean integer, double min, double max, boolean orderRequired, List<Message> errors) {
        JsonObject range = object(values, key, location, true, errors);
        if (range == null) return;
        String rangeLocation = location + "." + key;
        allowedKeys(range, RANGE_KEYS, rangeLocation, errors);
        Double configuredMin = number(range, "min", rangeLocation, integer, min, max, errors);
        Double configuredMax = number(range, "max", rangeLocation, integer, min, max, errors);
        if (!orderRequired) return;

        // A side left out or null takes the inherited value: inherited scale {min 0.5, max 2} with
        // only min 3 set compares 3 against 2 and reports the order error.
        JsonObject inheritedRange = inherited.getAsJsonObject(key);
        Double effectiveMin = present(range, "min") ? configuredMin : inheritedNumber(inheritedRange, "min");
        Double effectiveMax = present(range, "max") ? configuredMax : inheritedNumber(inheritedRange, "max");
        if (effectiveMin != null && effectiveMax != null && effectiveMin > effectiveMax) {
            errors.add(Message.of("error.config.range_order", rangeLocation + ".min", rangeLocation + ".max"));
        }
    }

    /**
     * Returns null for a missing container, a missing key or a value that cannot be read as a
     * double.
     */
    private static Double inheritedNumber(JsonObject container, String key) {
        try { return container.get(key).getAsDouble(); }
        catch (RuntimeException ignored) { return null; }
    }

    /**
     * Overlays each non-null member on a deep copy of the parent. A range object merges
     * recursively, so a group setting only scale.max keeps the parent's scale.min. A range field
     * that is not an object and keys such as "entities" are not copied; min and max are copied
     * only inside that recursive call.
     */
    private static JsonObject inherit(JsonObject current, JsonObject inherited) {
        JsonObject result = inherited.deepCopy();
        for (var entry : current.entrySet()) {
            if (entry.getValue().isJsonNull()) continue;
            if (RANGE_FIELDS.contains(entry.getKey()) && entry.getValue().isJsonObject()) {
                JsonObject parentRange = result.getAsJsonObject(entry.getKey());
                result.add(entry.getKey(), inherit(entry.getValue().getAsJsonObject(),
                    parentRange == null ? new JsonObject() : parentRange));
            } else if ((VALUE_KEYS.contains(entry.getKey()) || RANGE_KEYS.contains(entry.getKey())) && !RANGE_FIELDS.contains(entry.getKey())) {
                result.add(entry.getKey(), entry.getValue().deepCopy());
            }
        }
        return result;
    }

    private static void allowedKeys(JsonObject object, Set<String> allowed, String location, List<Message> errors) {
        for (String key : object.keySet()) {
            if (!allowed.contains(key)) errors.add(Message.of("error.config.unsupported", location + "." + key));
        }
    }

    /**
     * Absent gives null with no error; JSON null is accepted as absent only when optional, so an
     * explicit null root section is reported.
     */
    private static JsonObject object(JsonObject parent, String key, String location, boolean optional, List<Message> errors) {
        if (!parent.has(key)) return null;
        JsonElement value = parent.get(key);
        if (optional && value.isJsonNull()) return null;
        if (!value.isJsonObject()) {
            errors.add(Message.of("error.config.object", location + "." + key));
            return null;
        }
        return value.getAsJsonObject();
    }

    /**
     * A missing key and an explicit JSON null are treated the same, which is what lets null mean
     * inherit.
     */
    private static boolean present(JsonObject object, String key) {
        return object.has(key) && !object.get(key).isJsonNull();
    }

    private static String string(JsonObject object, String key, String location, List<Message> errors) {
        if (!present(object, key)) return null;
        JsonElement value = object.get(key);
        if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) return value.getAsString();
        errors.add(Message.of("error.config.string", location + "." + key));
        return null;
    }

    private static void choice(JsonObject values, String key, String location, List<Message> errors) {
        String value = string(values, key, location, errors);
        List<String> choices = enumChoices(key);
        // The value is trimmed and upper-cased before lookup, and the error lists the allowed
        // choices.
        if (value != null && !choices.contains(value.trim().toUpperCase(Locale.ROOT))) {
            errors.add(Message.of("error.config.choice", location + "." + key, String.join(", ", choices)));
        }
    }

    /**
     * Numbers may also be written as numeric strings, while booleans and non-primitives are
     * refused. Each failure (not numeric, NaN or infinite, out of bounds, fractional for an
     * integer field) ends in one message stating the bounds.
     */
    private static Double number(JsonObject values, String key, String location, boolean integer, double min, double max, List<Message> errors) {
        if (!present(values, key)) return null;
        try {
            JsonElement element = values.get(key);
            if (!element.isJsonPrimitive() || element.getAsJsonPrimitive().isBoolean()) {
                throw new NumberFormatException();
            }
            double value = Double.parseDouble(element.getAsString().trim());
            if (!Double.isFinite(value) || value < min || value > max || integer && value != Math.rint(value)) {
                throw new NumberFormatException();
            }
            // A string integer must also pass Integer.parseInt, so "20" passes while "20.0" is
            // refused, though the bare number 20.0 is accepted.
            if (integer && element.getAsJsonPrimitive().isString()) {
                Integer.parseInt(element.getAsString().trim());
            }
            return value;
        } catch (RuntimeException ignored) {
            errors.add(Message.of(integer ? "error.config.integer_range" : "error.config.number_range",
                location + "." + key, formatNumber(min), formatNumber(max)));
            return null;
        }
    }

    private static String formatNumber(double value) {
        // Drops trailing zeros without exponent form: 24000.0 prints as "24000" and 0.001 as
        // "0.001".
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }

    /**
     * Applies the profile and its textures to a copy of the saved state and saves that copy first;
     * this object's saved state is updated only after that succeeds.
     */
    public void saveProfile(String originalName, String finalName, boolean originalWasInherited,
            JsonObject profile, Map<Integer, TextureImport.Prepared> textures) throws IOException {
        // The defaults section is addressed by a null original name and needs a null final name
        // and no inheritance; a group needs a non-blank final name.
        if (profile == null || textures == null) throw Message.of("error.config.profile_unavailable").exception();
        boolean defaults = originalName == null;
        if (defaults && (finalName != null || originalWasInherited)
                || !defaults && (finalName == null || finalName.trim().isEmpty())) {
            throw Message.of("error.config.profile_name").exception();
        }

        // The attempt starts from the saved snapshot, not the live tree, so unsaved edits
        // elsewhere are not written by this call.
        ConfigFile attempt = new ConfigFile(path, savedBytes, savedRoot.deepCopy());
        if (!defaults) {
            if (!originalWasInherited && !attempt.root.getAsJsonObject("groups").has(originalName)) {
                throw Message.of("error.config.profile_missing").exception();
            }
            String excluded = originalWasInherited ? null : originalName;
            // A new or renamed name must be free in both the saved groups and the live groups.
            if ((originalWasInherited || !originalName.equals(finalName))
                    && (!attempt.isGroupNameAvailable(finalName, excluded)
                        || !isGroupNameAvailable(finalName, excluded))) {
                throw Message.of("error.config.profile_duplicate", finalName).exception();
            }
        }

        applyProfile(attempt.root, originalName, finalName, originalWasInherited, profile);
        // An inherited profile's staged images sit under "", and are moved into the attempt so
        // replaceTextureImports treats them as prior images and files them under the final name.
        String initialTextureOwner = originalWasInherited ? "" : originalName;
        var previousTextures = textureImports.get(initialTextureOwner);
        if (previousTextures != null) attempt.textureImports.put(initialTextureOwner, previousTextures);
        attempt.replaceTextureImports(initialTextureOwner, finalName, textures);
        // When nothing differs, the attempt is still validated, and commit receives no images and
        // identical old and new bytes.
        if (attempt.isDirty()) attempt.save();
        else {
            List<Message> errors = attempt.validationMessages();
            if (!errors.isEmpty()) throw errors.get(0).exception();
            TextureImport.commit(List.of(), path, savedBytes, savedBytes);
        }

        // Reached only after the attempt succeeds: the snapshot is taken from it, and the same
        // profile is applied to the live tree. Other unsaved edits in the live tree remain, so
        // isDirty may still be true.
        savedBytes = attempt.savedBytes;
        savedRoot = attempt.savedRoot.deepCopy();
        applyProfile(root, originalName, finalName, originalWasInherited, profile);
        textureImports.remove(initialTextureOwner);
    }

    private static void applyProfile(JsonObject targetRoot, String originalName, String finalName,
            boolean originalWasInherited, JsonObject profile) {
        // The defaults section is replaced whole.
        if (originalName == null) {
            targetRoot.add("defaults", profile.deepCopy());
            return;
        }

        // Rebuilding keeps group order, and a renamed group keeps its position: renaming b to x in
        // [a, b, c] gives [a, x, c]. An inherited profile, or one whose original name is absent,
        // is appended at the end.
        JsonObject groups = new JsonObject();
        boolean replaced = false;
        for (var entry : targetRoot.getAsJsonObject("groups").entrySet()) {
            if (!originalWasInherited && entry.getKey().equals(originalName)) {
                groups.add(finalName, profile.deepCopy());
                replaced = true;
            } else {
                groups.add(entry.getKey(), entry.getValue());
            }
        }
        if (!replaced) groups.add(finalName, profile.deepCopy());
        targetRoot.add("groups", groups);
    }

    public void save() throws IOException {
        // Validation runs before the clean check, so an invalid tree throws its first message even
        // when unchanged.
        List<Message> errors = validationMessages();
        if (!errors.isEmpty()) throw errors.get(0).exception();
        if (!isDirty()) return;
        validateFinalTextureOwners();
        // When only texture imports changed, the saved bytes are reused exactly; otherwise the
        // tree is pretty-printed with a platform line separator appended.
        byte[] output = sameConfiguration(root, savedRoot)
            ? savedBytes
            : (GSON.toJson(root) + System.lineSeparator()).getBytes(StandardCharsets.UTF_8);
        TextureImport.commit(activeTextureImports(), path, savedBytes, output);
        // The snapshot and staging are updated only after commit returns, so a failed commit
        // leaves the object dirty with its imports still staged.
        savedBytes = output;
        savedRoot = root.deepCopy();
        textureImports.clear();
    }

    /** Returns true when Extra Gore's own loader ran without failing. */
    public static boolean reloadRuntime() {
        // The loader class is found and its static no-argument load method invoked by reflection,
        // so nothing here links against it at compile time. A failure inside load is logged with
        // its cause unwrapped from InvocationTargetException.
        try {
            Class<?> loader = Class.forName("com.galvevo.extragore.json.BloodEntityConfig");
            loader.getMethod("load").invoke(null);
            return true;
        } catch (ReflectiveOperationException | LinkageError | SecurityException e) {
            Throwable cause = e instanceof InvocationTargetException invocation && invocation.getCause() != null
                ? invocation.getCause() : e;
            BooklingGear.LOGGER.warn(
                "Saved Extra Gore's blood configuration, but its runtime reload hook was unavailable or failed. Restart the game to apply it.",
                cause
            );
            return false;
        }
    }

    public static List<String> enumChoices(String fieldName) { return ExtraGoreEnums.choices(fieldName); }

    public static List<String> styleChoices() { return enumChoices("style"); }

    /**
     * Returns the spelling from the choice list that matches ignoring case and surrounding spaces,
     * or the value unchanged when none matches.
     */
    public static String enumLabel(String fieldName, String value) {
        List<String> choices = enumChoices(fieldName);
        int i = choiceIndex(choices, value);
        return i >= 0 ? choices.get(i) : value;
    }

    public static String styleLabel(String value) { return enumLabel("style", value); }

    /**
     * Cycles one override; null means "inherit". With a known inherited value, that value's slot
     * stands for null; otherwise null is an extra slot before the first choice.
     */
    public static String cycle(List<String> source, String current, String parent, int direction) {
        if (direction != -1 && direction != 1) {
            throw new IllegalArgumentException("Enum cycle direction must be -1 or 1");
        }
        // With choices [A, B, C] and parent B, going forward from null treats null as B's slot:
        // null, C, A, null. Without a known parent, null is an extra slot before A: forward goes
        // null, A, B, C, null, and backward from null gives C. An unknown current value behaves as
        // null.
        int currentIndex = choiceIndex(source, current);
        int parentIndex = choiceIndex(source, parent);
        if (parentIndex >= 0) {
            if (currentIndex < 0) currentIndex = parentIndex;
            int next = Math.floorMod(currentIndex + direction, source.size());
            return next == parentIndex ? null : source.get(next);
        }
        int next = Math.floorMod(currentIndex + 1 + direction, source.size() + 1);
        return next == 0 ? null : source.get(next - 1);
    }

    /**
     * True only when the parent is a known choice and the current value matches it ignoring case;
     * a null current value gives false.
     */
    public static boolean isInherited(List<String> source, String current, String parent) {
        int parentIndex = choiceIndex(source, parent);
        return parentIndex >= 0 && choiceIndex(source, current) == parentIndex;
    }

    /**
     * Compares the trimmed value ignoring case; null or no match gives -1.
     */
    private static int choiceIndex(List<String> source, String value) {
        if (value == null) return -1;
        String normalized = value.trim();
        for (int i = 0; i < source.size(); i++) {
            if (source.get(i).equalsIgnoreCase(normalized)) return i;
        }
        return -1;
    }
}
