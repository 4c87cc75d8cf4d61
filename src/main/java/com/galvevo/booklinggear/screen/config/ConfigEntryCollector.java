/*
 * Walks a config spec depth-first and appends rows in visiting order: a heading for each section
 * followed by its contents one indent deeper, a value row with widget and tooltip for each plain
 * value, and one button-position row per position descriptor or group. Names and tooltips use a
 * translation when one exists, otherwise the raw key or the spec's comment.
 */
package com.galvevo.booklinggear.screen.config;

import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.galvevo.booklinggear.api.button.ButtonPositionConfigBuilder;
import com.galvevo.booklinggear.screen.drag.ButtonPositionEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.resources.language.I18n;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Collects editable configuration entries from a {@link net.neoforged.neoforge.common.ModConfigSpec} instance.
 *
 * <p>This collector traverses the config sub-tree depth-first and produces a flat list of
 * {@link ConfigOptionList.ConfigEntry} entries used for rendering.
 * It also deduplicates logical entries such as grouped position values.</p>
 */
@OnlyIn(Dist.CLIENT)
public final class ConfigEntryCollector {

    private ConfigEntryCollector() {
    }

    /**
     * Collects all config entries for a mod configuration.
     *
     * <p>Note: a single logical entry may cover multiple underlying config values
     * (for example grouped position pairs).</p>
     *
     * @param spec the runtime config spec
     * @param parentScreen the owning config screen
     *
     * @return list of renderable config entries
     */
    public static List<ConfigOptionList.ConfigEntry> collect(ModConfigSpec spec, ConfigScreen parentScreen) {
        List<ConfigOptionList.ConfigEntry> configEntries = new ArrayList<>();

        // Shared by every recursion level, so a position group whose values sit in different
        // sections still yields only one row.
        Set<String> handledGroups = new HashSet<>();

        recurse(new ArrayList<>(), spec.getValues(), configEntries, spec, 0, parentScreen, handledGroups);

        return configEntries;
    }

    private static void recurse(List<String> path, UnmodifiableConfig currentLevelConfig, List<ConfigOptionList.ConfigEntry> currentLevelEntries,
                                ModConfigSpec fullConfigSpec, int indentLevel, ConfigScreen parentScreen, Set<String> handledGroups) {
        for (Map.Entry<String, Object> entryPair : currentLevelConfig.valueMap().entrySet()) {
            String key = entryPair.getKey();
            Object value = entryPair.getValue();

            // Each key gets its own copy of the path, so siblings never see each other's segments;
            // e.g. path [client] with key scale gives [client, scale].
            List<String> currentPath = new ArrayList<>(path);
            currentPath.add(key);

            if (value instanceof ModConfigSpec.ConfigValue<?> configValue) {
                ButtonPositionConfigBuilder desc = ButtonPositionConfigBuilder.findByConfig(configValue);
                if (desc != null) {
                    // Values with an explicit group key collapse by that key, others by their own
                    // descriptor id; the prefixes stop a group key and an id with the same text
                    // from colliding.
                    String groupKey = desc.groupKey() != null ? "group:" + desc.groupKey() : "id:" + desc.id();
                    if (handledGroups.add(groupKey)) {
                        String groupName = desc.label().getString();
                        currentLevelEntries.add(new ButtonPositionEntry(groupName, desc, indentLevel, parentScreen));
                    }
                    // Every value owned by a position descriptor skips the value row, including
                    // later members of an already-handled group.
                    continue;
                }

                // The spec tree is looked up by the full path to get the translation key and
                // comment; a path without a ValueSpec leaves langKey null, so the name falls back
                // to the raw key.
                ModConfigSpec.ValueSpec valueSpec = valueSpecOf(fullConfigSpec, currentPath);
                String langKey = valueSpec != null ? valueSpec.getTranslationKey() : null;
                AbstractWidget widget = WidgetFactory.create(configValue, langKey);

                String displayName = displayName(key, langKey);
                String comment = commentOf(valueSpec);

                currentLevelEntries.add(new ValueEntry(displayName, configValue, widget, indentLevel, comment, parentScreen));
            } else if (value instanceof UnmodifiableConfig subConfig) {
                String groupKey = fullConfigSpec.getLevelTranslationKey(currentPath);
                String groupName = displayName(key, groupKey);
                currentLevelEntries.add(new GroupEntry(groupName, indentLevel));

                // Recursing after the heading is added places the section's children directly
                // beneath it, one indent deeper.
                recurse(currentPath, subConfig, currentLevelEntries, fullConfigSpec,
                        indentLevel + 1, parentScreen, handledGroups);
            }
        }
    }

    private static ModConfigSpec.ValueSpec valueSpecOf(ModConfigSpec spec, List<String> path) {
        Object entry = spec.getSpec().get(path);
        return entry instanceof ModConfigSpec.ValueSpec valueSpec ? valueSpec : null;
    }

    /**
     * A translation is used only when the key is non-blank and actually has a loaded translation;
     * otherwise the raw config key is prettified.
     */
    private static String displayName(String key, String translationKey) {
        if (translationKey != null && !translationKey.isBlank() && I18n.exists(translationKey)) {
            return I18n.get(translationKey);
        }

        return formatDisplayName(key);
    }

    private static String formatDisplayName(String name) {
        if (name == null || name.isBlank()) return name;

        // First splits an acronym run before a capitalized word, then a lowercase letter or digit
        // before an uppercase one, and turns underscores and hyphens into spaces; e.g.
        // HTTPServerPort becomes HTTP Server Port, then Http Server Port.
        String formatted = name.replaceAll("([A-Z]+)([A-Z][a-z])", "$1 $2")
                .replaceAll("([a-z0-9])([A-Z])", "$1 $2")
                .replace('_', ' ')
                .replace('-', ' ')
                .trim();

        String[] words = formatted.split("\\s+");
        return Arrays.stream(words)
                .filter(word -> !word.isEmpty())
                .map(ConfigEntryCollector::capitalizeFirstLetter)
                .collect(Collectors.joining(" "));
    }

    /**
     * The rest of the word is lowercased, so ALL_CAPS keys read as All Caps; empty words are
     * filtered out before this because charAt(0) needs a character.
     */
    private static String capitalizeFirstLetter(String word) {
        String lower = word.toLowerCase(Locale.ROOT);
        return Character.toUpperCase(lower.charAt(0)) + lower.substring(1);
    }

    /**
     * A translated key plus .tooltip wins over the spec's own comment; with neither, the result is
     * an empty string rather than null.
     */
    private static String commentOf(ModConfigSpec.ValueSpec valueSpec) {
        String key = valueSpec != null ? valueSpec.getTranslationKey() : null;
        if (key != null && !key.isBlank()) {
            String tooltipKey = key + ".tooltip";
            if (I18n.exists(tooltipKey)) {
                return I18n.get(tooltipKey);
            }
        }
        return valueSpec != null && valueSpec.getComment() != null ? valueSpec.getComment() : "";
    }

}
