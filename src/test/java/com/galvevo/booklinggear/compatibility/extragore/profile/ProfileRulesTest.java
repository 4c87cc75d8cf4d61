/*
 * Checks ProfileRules.warning, which returns a bit set for one setting of a group or of the
 * defaults. GROUND, WATER and WALL bits come back where the setting needs a feature marked off in
 * the last argument. STYLE comes back where the style cannot use the setting. The arguments are
 * the setting name, whether it is the defaults, style, amalgamation mode, drip chance and the mask
 * of switched-off features.
 */
package com.galvevo.booklinggear.compatibility.extragore.profile;

import static com.galvevo.booklinggear.compatibility.extragore.profile.ProfileRules.GROUND;
import static com.galvevo.booklinggear.compatibility.extragore.profile.ProfileRules.STYLE;
import static com.galvevo.booklinggear.compatibility.extragore.profile.ProfileRules.WALL;
import static com.galvevo.booklinggear.compatibility.extragore.profile.ProfileRules.WATER;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Which dependency warnings a profile gets, with the Extra Gore stand-in's enums: DROPS can pool
 * and drip, SPLASH only drip, MIST neither; amalgamation GROUND, LIQUID, ALL or NONE.
 */
class ProfileRulesTest {
    /**
     * Every feature bit set, as if all related general settings were off.
     */
    private static final int ALL_OFF = GROUND | WATER | WALL;

    @Test
    void aProfileIsWarnedOnlyAboutTheSwitchedOffSettingsItAsksFor() {
        // Mode all needs both ground and water, so both bits come back while WALL stays out; style
        // and mode match regardless of case.
        assertEquals(GROUND | WATER, ProfileRules.warning("amalgamation", false, "DROPS", "all", 0, ALL_OFF));
        assertEquals(WATER, ProfileRules.warning("amalgamation", false, "drops", "LIQUID", 0, WATER | WALL));
        assertEquals(0, ProfileRules.warning("amalgamation", false, "DROPS", "GROUND", 0, WATER | WALL));
        // An unknown mode asks for nothing, so nothing is reported.
        assertEquals(0, ProfileRules.warning("amalgamation", false, "DROPS", "unknown", 0, ALL_OFF));
        // dripChance warns about WALL only for a chance above zero; NaN counts as no dripping.
        assertEquals(WALL, ProfileRules.warning("dripChance", false, "DROPS", "NONE", 0.5, ALL_OFF));
        assertEquals(0, ProfileRules.warning("dripChance", false, "DROPS", "NONE", 0, ALL_OFF));
        assertEquals(0, ProfileRules.warning("dripChance", false, "DROPS", "NONE", Double.NaN, ALL_OFF));
    }

    @Test
    void aStyleThatCannotUseTheSettingIsNamedInsteadForGroupsAndAlsoForTheDefaults() {
        // For a group, SPLASH cannot pool, so only STYLE is reported; for the defaults the feature
        // bits are added too.
        assertEquals(STYLE, ProfileRules.warning("amalgamation", false, "SPLASH", "ALL", 0, ALL_OFF));
        assertEquals(STYLE | GROUND | WATER, ProfileRules.warning("amalgamation", true, "SPLASH", "ALL", 0, ALL_OFF));
        assertEquals(STYLE, ProfileRules.warning("dripChance", false, "MIST", "ALL", 1, ALL_OFF));
        // SPLASH can drip, and with no feature off nothing is reported.
        assertEquals(0, ProfileRules.warning("dripChance", false, "SPLASH", "ALL", 1, 0));
        // An unknown style gives no warning for a group, yet the defaults still get the feature
        // bits.
        assertEquals(0, ProfileRules.warning("amalgamation", false, "UNKNOWN", "ALL", 0, ALL_OFF));
        assertEquals(GROUND | WATER, ProfileRules.warning("amalgamation", true, "UNKNOWN", "ALL", 0, ALL_OFF));
    }
}
