/*
 * Checks ConfigFile, the reader and checker of a profile JSON file, on small documents written to
 * a temporary folder. open refuses malformed or wrongly shaped JSON with a message, and validate
 * returns rule breaks in file order. Static helpers normalise group names and cycle enum overrides
 * through an inherit state. Every case goes through open, the same read path a real file takes.
 */
package com.galvevo.booklinggear.compatibility.extragore.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** How the editor reads and checks an Extra Gore profile file (with the Extra Gore stand-in's enums and defaults). */
class ConfigFileTest {
    /**
     * JUnit gives each test a fresh temporary folder.
     */
    @TempDir
    Path dir;

    private ConfigFile open(String json) throws IOException {
        Path file = dir.resolve("blood_entity_config.json");
        Files.writeString(file, json);
        return ConfigFile.open(file);
    }

    private String refusal(String json) {
        // Returns the message of the IOException open must throw; the bare calls below only check
        // that a refusal happens.
        return assertThrows(IOException.class, () -> open(json)).getMessage();
    }

    @Test
    void openRefusesWhatAPlainJsonReaderWouldQuietlyAccept() throws IOException {
        // Duplicate keys are refused with their JSON path instead of keeping one of the values.
        assertEquals("The key \"color\" appears twice at $.defaults.color.", refusal("{\"defaults\":{\"color\":\"#111111\",\"color\":\"#222222\"}}"));
        assertEquals("The config file must hold a single JSON object.", refusal("[]"));
        assertEquals("root.groups must be a JSON object.", refusal("{\"groups\":[]}"));
        // Content after the object and a stray comma are refused too.
        refusal("{} {}");
        refusal("{\"defaults\":{,}}");

        // An empty object is accepted; filling in the missing sections must not count as an edit,
        // and there is nothing to report.
        ConfigFile bare = open("{}");
        assertFalse(bare.isDirty(), "the added empty sections count as an edit");
        assertTrue(bare.validationMessages().isEmpty());
    }

    @Test
    void validationChecksEachValueAgainstItsRuleAndTheInheritedValues() throws IOException {
        // Each value breaks one rule; big's scale.min of 3 is checked against the max of 0.2 it
        // inherits from the defaults, and the string "5.0" is not a whole number.
        ConfigFile file = open("""
                {"version": 2, "extra": 1,
                 "defaults": {"color": "red", "style": "sparkle", "count": 1.5, "scale": {"max": 0.2}, "viscosity": true},
                 "groups": {
                   "big": {"entities": ["Zombie", "minecraft:zombie", "bad id"], "scale": {"min": 3}, "life": {"min": "5.0"}},
                   "mist": {"entities": [], "style": "MIST", "dripChance": 5, "amalgamation": "NOWHERE"},
                   "drops": {"entities": [], "style": " drops ", "dripChance": 5, "count": 10001}}}
                """);
        // Messages come in file order: root, then defaults, then each group. mist gets none for
        // its dripChance 5 or amalgamation NOWHERE, while drops gets one for the same dripChance,
        // and its " drops " style passes.
        assertEquals(List.of(
                "Unknown setting: root.extra",
                "root.version must be a whole number from 1 to 1.",
                "root.defaults.color must be a hex color of 6 or 8 digits.",
                "root.defaults.style must be one of: DROPS, SPLASH, MIST",
                "root.defaults.count must be a whole number from 0 to 10000.",
                "root.defaults.viscosity must be a number from 0 to 1.",
                "root.defaults.scale.min cannot be greater than root.defaults.scale.max.",
                "root.groups.big.scale.min cannot be greater than root.groups.big.scale.max.",
                "root.groups.big.life.min must be a whole number from 1 to 24000.",
                "minecraft:zombie is listed twice, at root.groups.big.entities[0] and at root.groups.big.entities[1].",
                "root.groups.big.entities[2] is not a valid entity ID.",
                "root.groups.drops.count must be a whole number from 0 to 10000.",
                "root.groups.drops.dripChance must be a number from 0 to 1."), file.validate());
    }

    @Test
    void groupNamesAreNormalisedAndMustNotClashWithAnExistingName() throws IOException {
        // Accents are removed, case changes and acronym runs are split by underscores, and a name
        // of only symbols becomes empty.
        assertEquals("eclat_rouge", ConfigFile.normalizeGroupName("ÉclatRouge"));
        assertEquals("http_server_blood", ConfigFile.normalizeGroupName("HTTPServer Blood"));
        assertEquals("", ConfigFile.normalizeGroupName(" !? "));

        ConfigFile file = open("{\"groups\":{\"Big Blood\":{\"entities\":[]},\"small\":{\"entities\":[]}}}");
        // The second argument is the group being renamed: big_blood is taken when renaming small,
        // but free for Big Blood itself, and the empty name is never available.
        assertFalse(file.isGroupNameAvailable("big_blood", "small"));
        assertTrue(file.isGroupNameAvailable("big_blood", "Big Blood"));
        assertFalse(file.isGroupNameAvailable("", null));
        // An offset of 10 is refused; -3 is accepted and puts small first.
        assertFalse(file.moveGroup("small", 10));
        assertTrue(file.moveGroup("small", -3));
        assertTrue(file.isDirty(), "a new group order is an unsaved edit");
        assertEquals(List.of("small", "Big Blood"), List.copyOf(file.root().getAsJsonObject("groups").keySet()));
    }

    @Test
    void anEnumOverrideCyclesThroughInheritWhereTheInheritedValueStands() {
        List<String> choices = List.of("A", "B", "C");
        String value = null;
        String[] seen = new String[4];
        // Trace with inherited b: null counts as B, so the next choice is C; C gives A; the step
        // after A would be B, the inherited value, so it returns null; null then gives C again.
        for (int i = 0; i < 4; i++) seen[i] = value = ConfigFile.cycle(choices, value, "b", 1);
        assertEquals(Arrays.asList("C", "A", null, "C"), Arrays.asList(seen));
        // An inherited value outside the list starts at the first choice, and with no inherited
        // value the step after C is null.
        assertEquals(Arrays.asList("A", null), Arrays.asList(ConfigFile.cycle(choices, null, "unknown", 1), ConfigFile.cycle(choices, "C", null, 1)));
        // isInherited ignores surrounding spaces and letter case.
        assertTrue(ConfigFile.isInherited(choices, " b ", "B"));
    }
}
