/*
 * Runs ConfigValueValidation.validateAll directly against a ModConfigSpec built from static
 * fields, so no game is booted. Each test feeds a map of drafts built by drafts() and checks
 * either the coerced values that come back or the reason key of the thrown InvalidValue. The
 * reason() helper wraps the throwing path for one draft at a time, and the range case reads the
 * exception's arguments as well.
 */
package com.galvevo.booklinggear.screen.config;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.time.DayOfWeek;
import java.time.Month;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.neoforged.neoforge.common.ModConfigSpec;

import org.junit.jupiter.api.Test;

/** The checks ConfigScreen's Save runs on the drafts, on a spec built here (no game needed). */
class ConfigValueValidationTest {
    /**
     * Every field below defines its path on this one builder, and Java's static initialiser order
     * runs them all before SPEC is built.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();
    private static final ModConfigSpec.IntValue RANGED = BUILDER.defineInRange("Ranged", 5, 0, 10);
    private static final ModConfigSpec.ConfigValue<Long> LONG = BUILDER.define("Long", 5L);
    private static final ModConfigSpec.ConfigValue<Double> DOUBLE = BUILDER.define("Double", 0.5);
    private static final ModConfigSpec.BooleanValue FLAG = BUILDER.define("Flag", true);
    private static final ModConfigSpec.ConfigValue<String> TEXT = BUILDER.define("Text", "x");
    private static final ModConfigSpec.EnumValue<DayOfWeek> DAY = BUILDER.defineEnum("Day", DayOfWeek.MONDAY);
    /**
     * The element check accepts only Strings, so List.of(1) is refused as invalid_constraint
     * rather than invalid_type.
     */
    private static final ModConfigSpec.ConfigValue<List<? extends String>> NAMES =
            BUILDER.defineList("Names", List.of("a"), o -> o instanceof String);
    private static final ModConfigSpec SPEC = BUILDER.build();

    /** Typed text becomes the default's type: either separator may be the decimal mark, and boolean words count. */
    @Test
    void coercesDraftsToTheTypeOfTheDefault() throws Exception {
        // A mutable list, so assertNotSame can show that the validated value is a separate list,
        // not the draft itself.
        List<String> names = new ArrayList<>(List.of("b"));
        // Worked numbers: " 2.0" is whole and gives the int 2, "1.234,0" gives the long 1234,
        // "3,5" gives 3.5, and "Yes" gives true.
        Map<ModConfigSpec.ConfigValue<?>, Object> valid = ConfigValueValidation.validateAll(SPEC, drafts(
                RANGED, " 2.0", LONG, "1.234,0", DOUBLE, "3,5", FLAG, "Yes", TEXT, "y", DAY, DayOfWeek.FRIDAY, NAMES, names));
        // The values are compared as a list, so the result must keep the drafts' insertion order.
        assertEquals(Arrays.asList(2, 1234L, 3.5, true, "y", DayOfWeek.FRIDAY, List.of("b")), new ArrayList<>(valid.values()));
        assertNotSame(names, valid.get(NAMES));
    }

    /** Each kind of bad draft is refused with its reason (and the range's bounds). */
    @Test
    void refusesBadDraftsWithTheirReason() {
        // "1,234" reads as 1.234 for the Long, which is not whole, hence invalid_integer.
        assertEquals("invalid_integer", reason(RANGED, "2.5"));
        assertEquals("invalid_integer", reason(LONG, "1,234"));
        assertEquals("invalid_integer", reason(RANGED, "1e"));
        ConfigValueValidation.InvalidValue range = assertThrows(ConfigValueValidation.InvalidValue.class,
                () -> ConfigValueValidation.validateAll(SPEC, drafts(RANGED, "11")));
        assertEquals("invalid_range", range.reason);
        assertArrayEquals(new Object[]{0, 10}, range.arguments);
        // 1e400 lies beyond the range of a double.
        assertEquals("invalid_number", reason(DOUBLE, "1e400"));
        assertEquals("invalid_boolean", reason(FLAG, "maybe"));
        assertEquals("invalid_type", reason(TEXT, 5));
        assertEquals("invalid_type", reason(TEXT, null));
        assertEquals("invalid_type", reason(DAY, Month.MAY));
        assertEquals("invalid_constraint", reason(NAMES, List.of(1)));
        // A second spec with the same "Text" path; a valid String for a value that does not belong
        // to SPEC still fails as invalid_constraint.
        ModConfigSpec.Builder other = new ModConfigSpec.Builder();
        ModConfigSpec.ConfigValue<String> foreign = other.define("Text", "x");
        other.build();
        assertEquals("invalid_constraint", reason(foreign, "y"));
    }

    private static String reason(ModConfigSpec.ConfigValue<?> config, Object draft) {
        return assertThrows(ConfigValueValidation.InvalidValue.class,
                () -> ConfigValueValidation.validateAll(SPEC, drafts(config, draft))).reason;
    }

    /**
     * Arguments alternate value and draft; the LinkedHashMap keeps their order, and an odd count
     * throws ArrayIndexOutOfBoundsException.
     */
    private static Map<ModConfigSpec.ConfigValue<?>, Object> drafts(Object... pairs) {
        Map<ModConfigSpec.ConfigValue<?>, Object> drafts = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) drafts.put((ModConfigSpec.ConfigValue<?>) pairs[i], pairs[i + 1]);
        return drafts;
    }
}
