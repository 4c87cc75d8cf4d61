/*
 * Registers one warning option per value kind against values of throwaway specs and counts how
 * many options WarningConfigChecker reports for a given draft value. It then checks that an
 * option's id depends on the config path and the message, and not on the thresholds.
 */
package com.galvevo.booklinggear.api.warning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.galvevo.booklinggear.api.warning.options.BooleanConfig;
import com.galvevo.booklinggear.api.warning.options.DoubleConfig;
import com.galvevo.booklinggear.api.warning.options.EnumConfig;
import com.galvevo.booklinggear.api.warning.options.IntegerConfig;

import java.time.DayOfWeek;

import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.junit.jupiter.api.Test;

/** Which registered warnings a draft value sets off (no game needed; nothing is seen yet). */
class WarningConfigCheckerTest {
    /** Integers outside the inclusive range, doubles above the threshold, the trigger boolean and enum constant; by identity of the value. */
    @Test
    void warnsWhenADraftCrossesItsThreshold() {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        ModConfigSpec.IntValue level = builder.defineInRange("Level", 5, 0, 20);
        ModConfigSpec.ConfigValue<Double> scale = builder.define("Scale", 1.0);
        ModConfigSpec.BooleanValue risky = builder.define("Risky", false);
        ModConfigSpec.EnumValue<DayOfWeek> day = builder.defineEnum("Day", DayOfWeek.MONDAY);
        builder.build();
        WarningConfigChecker.register(new IntegerConfig(level, 1, 10, Component.literal("Level")));
        WarningConfigChecker.register(new DoubleConfig(scale, 2.0, Component.literal("Scale")));
        WarningConfigChecker.register(new BooleanConfig(risky, true, Component.literal("Risky")));
        WarningConfigChecker.register(new EnumConfig<>(day, DayOfWeek.SUNDAY, Component.literal("Day")));

        // The range 1..10 is inclusive: 0 and 11 fall outside it and warn, while 1 and 10 do not.
        assertEquals("1 0 0 1", count(level, 0) + " " + count(level, 1) + " " + count(level, 10) + " " + count(level, 11));
        // The double warns only strictly above 2.0: 2.0 sets nothing off and 2.01 sets off one
        // option.
        assertEquals("0 1", count(scale, 2.0) + " " + count(scale, 2.01));
        assertEquals("1 0", count(risky, true) + " " + count(risky, false));
        // Only the enum constant itself matches; the string "SUNDAY" sets nothing off.
        assertEquals("1 0", count(day, DayOfWeek.SUNDAY) + " " + count(day, "SUNDAY"));
        ModConfigSpec.Builder other = new ModConfigSpec.Builder();
        // This value has the same path "Level" but comes from another builder, and lookup goes by
        // the value object, so it has no options.
        ModConfigSpec.IntValue sameName = other.defineInRange("Level", 5, 0, 20);
        assertEquals(0, count(sameName, 0));
    }

    /** The seen id comes from the path and the message, so it is the same on every start and per message. */
    @Test
    void idFollowsPathAndMessage() {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        // push returns the builder, so Size is defined inside the Area section.
        ModConfigSpec.IntValue size = builder.push("Area").defineInRange("Size", 5, 0, 20);
        builder.pop().build();
        String id = new IntegerConfig(size, 1, 10, Component.literal("Too big")).id();
        // Changing only the range keeps the id.
        assertEquals(id, new IntegerConfig(size, 0, 3, Component.literal("Too big")).id());
        // Changing the message gives a different id.
        assertNotEquals(id, new IntegerConfig(size, 1, 10, Component.literal("Too small")).id());
    }

    /**
     * Counts the options that getTriggeredOptions returns for the draft.
     */
    private static int count(ModConfigSpec.ConfigValue<?> value, Object draft) {
        return WarningConfigChecker.getTriggeredOptions(value, draft).size();
    }
}
