/*
 * Reads three boolean surface settings from ExtraGore's loaded client configuration: ground
 * amalgamation, water amalgamation and wall drip. It reports which of them are switched off as a
 * bitmask. findLoaded or fromSpec builds an instance, and disabledMask reads the live values. The
 * static warning and missing methods intersect a profile's requested settings with that mask.
 * disabledNames then maps the resulting bits to display names precomputed for every combination.
 * The UNAVAILABLE instance has no specification, so it reports nothing disabled and has no names.
 */
package com.galvevo.booklinggear.compatibility.extragore.profile;

import com.galvevo.booklinggear.compatibility.extragore.config.ExtraGoreEnums;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.config.ModConfigs;
import net.neoforged.neoforge.common.ModConfigSpec;

/** Optional rule boundary into ExtraGore's third-party NeoForge client configuration. */
final class ProfileRules {
    /**
     * These are bit flags; STYLE lies outside ALL, so it is reported by warning but ignored when
     * names are looked up.
     */
    static final int GROUND = 1;
    static final int WATER = 2;
    static final int WALL = 4;
    static final int STYLE = 8;
    /**
     * ALL is 7, which sizes the eight-entry name table built in the constructor.
     */
    private static final int ALL = GROUND | WATER | WALL;
    /**
     * With a null specification every ConfigValue lookup returns null, so disabledMask is 0 and
     * every name list is empty.
     */
    private static final ProfileRules UNAVAILABLE = new ProfileRules(null);

    private final ModConfigSpec specification;
    private final ModConfigSpec.ConfigValue<?> ground;
    private final ModConfigSpec.ConfigValue<?> water;
    private final ModConfigSpec.ConfigValue<?> wall;
    private final List<List<Component>> namesByMask;

    private ProfileRules(ModConfigSpec specification) {
        this.specification = specification;
        List<String> groundPath = List.of("surface_behavior", "ground", "ground_amalgamation");
        List<String> waterPath = List.of("surface_behavior", "water", "water_amalgamation");
        List<String> wallPath = List.of("surface_behavior", "wall", "standard_drip");
        // The standard_drip key is tried first, with wall_drip as the alternative; the wall name
        // key then follows whichever path was chosen, via wallPath.get(2).
        if (booleanValue(specification, wallPath) == null) {
            wallPath = List.of("surface_behavior", "wall", "wall_drip");
        }
        ground = booleanValue(specification, groundPath);
        water = booleanValue(specification, waterPath);
        wall = booleanValue(specification, wallPath);
        Component groundName = settingName(specification, groundPath,
                "config.extragore.blood_particles.surface_behavior.ground.ground_amalgamation");
        Component waterName = settingName(specification, waterPath,
                "config.extragore.blood_particles.surface_behavior.water.water_amalgamation");
        Component wallName = settingName(specification, wallPath,
                "config.extragore.blood_particles.surface_behavior.wall." + wallPath.get(2));
        List<List<Component>> names = new ArrayList<>(8);
        // Name lists are precomputed for masks 0 to 7, and settings absent from the configuration
        // are skipped. For example, mask 5 (GROUND|WALL) lists the ground and wall names when both
        // settings exist.
        for (int mask = 0; mask <= ALL; mask++) {
            List<Component> selected = new ArrayList<>(3);
            if ((mask & GROUND) != 0 && ground != null) selected.add(groundName);
            if ((mask & WATER) != 0 && water != null) selected.add(waterName);
            if ((mask & WALL) != 0 && wall != null) selected.add(wallName);
            names.add(List.copyOf(selected));
        }
        namesByMask = List.copyOf(names);
    }

    static ProfileRules findLoaded() {
        for (ModConfig config : ModConfigs.getModConfigs("extragore")) {
            // Only a loaded ModConfigSpec for the CLIENT config with this file name qualifies;
            // backslashes are normalized first, and the first match wins.
            if (config.getType() != ModConfig.Type.CLIENT
                    || !"extragore/general_blood_config.toml".equals(config.getFileName().replace('\\', '/'))
                    || !(config.getSpec() instanceof ModConfigSpec spec) || !spec.isLoaded()) continue;
            return fromSpec(spec);
        }
        return UNAVAILABLE;
    }

    /** Creates the rules for the given configuration, or the unavailable rules when there is none. */
    static ProfileRules fromSpec(ModConfigSpec specification) {
        return specification == null ? UNAVAILABLE : new ProfileRules(specification);
    }

    /** Returns the bits of the ExtraGore surface settings that are currently switched off. */
    int disabledMask() {
        // An unavailable or not-yet-loaded configuration reports nothing as disabled.
        if (specification == null || !specification.isLoaded()) return 0;
        int mask = 0;
        // A bit is set only for an explicit FALSE; null or non-boolean values count as enabled.
        if (ground != null && Boolean.FALSE.equals(ground.get())) mask |= GROUND;
        if (water != null && Boolean.FALSE.equals(water.get())) mask |= WATER;
        if (wall != null && Boolean.FALSE.equals(wall.get())) mask |= WALL;
        return mask;
    }

    List<Component> disabledNames(int mask) {
        // Masking with ALL drops STYLE and any higher bits, so mask 9 (GROUND|STYLE) reads entry
        // 1.
        return namesByMask.get(mask & ALL);
    }

    /** Detects dependent settings requested while their ExtraGore parent is disabled. */
    static int warning(String kind, boolean defaults, String style, String amalgamation,
                       double dripChance, int disabledMask) {
        // warning adds the STYLE bit when a known style cannot use the setting, even where missing
        // returns 0. For example, a group with a non-dripping style and kind "dripChance" gives
        // missing 0 but warning 8.
        int missing = missing(kind, defaults, style, amalgamation, dripChance, disabledMask);
        ExtraGoreEnums.Style parsed = ExtraGoreEnums.style(style);
        if (parsed != null && (("amalgamation".equals(kind) && !parsed.amalgamation())
                || ("dripChance".equals(kind) && !parsed.dripping()))) {
            missing |= STYLE;
        }
        return missing;
    }

    static int missing(String kind, boolean defaults, String style, String amalgamation,
                       double dripChance, int disabledMask) {
        ExtraGoreEnums.Style parsed = ExtraGoreEnums.style(style);
        // For a group, unlike the defaults, a setting is ignored when the style is unknown or could
        // not use it anyway.
        if (!defaults && (parsed == null
                || ("amalgamation".equals(kind) && !parsed.amalgamation())
                || ("dripChance".equals(kind) && !parsed.dripping()))) return 0;
        if ("amalgamation".equals(kind)) {
            ExtraGoreEnums.Amalgamation mode = ExtraGoreEnums.amalgamation(amalgamation);
            // A ground mode requests GROUND and a liquid mode requests WATER; an unknown mode
            // requests nothing. A mode with both set and disabledMask WATER returns 2.
            int requested = mode == null ? 0 : (mode.ground() ? GROUND : 0) | (mode.liquid() ? WATER : 0);
            return requested & disabledMask;
        }
        // A NaN, infinite, zero or negative chance does not request wall dripping.
        if ("dripChance".equals(kind) && Double.isFinite(dripChance) && dripChance > 0.0) {
            return WALL & disabledMask;
        }
        return 0;
    }

    private static ModConfigSpec.ConfigValue<?> booleanValue(ModConfigSpec specification, List<String> path) {
        if (specification == null) return null;
        // Values are keyed by the path list, and a non-boolean default is rejected so that
        // disabledMask compares only boolean settings.
        Object value = specification.getValues().get(path);
        return value instanceof ModConfigSpec.ConfigValue<?> config && config.getDefault() instanceof Boolean
                ? config : null;
    }

    private static Component settingName(ModConfigSpec specification, List<String> path, String fallback) {
        Object metadata = specification == null ? null : specification.getSpec().get(path);
        // The translation key comes from the value's metadata; if that is missing or blank, the
        // caller's fallback key is used.
        String key = metadata instanceof ModConfigSpec.ValueSpec value ? value.getTranslationKey() : null;
        return Component.translatable(key == null || key.isBlank() ? fallback : key);
    }
}
