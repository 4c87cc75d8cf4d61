package com.galvevo.booklinggear.screen.config;

import com.galvevo.booklinggear.screen.config.color.ColorUtil;
import com.galvevo.booklinggear.util.button.BooleanButton;
import com.galvevo.booklinggear.util.button.EnumButton;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Maps a config value's type to the widget that edits it.
 */
@OnlyIn(Dist.CLIENT)
final class WidgetFactory {

    // Builds the value widget for a config entry: a toggle for booleans, a text box for numbers and
    // non-colour strings, a cycle button for enums, and nothing otherwise.
    static AbstractWidget create(ModConfigSpec.ConfigValue<?> configValue, String translationKey) {
        Object currentValue = configValue.get();

        if (currentValue instanceof Boolean boolValue) {
            return new BooleanButton(boolValue);
        }

        // Hex colour strings are excluded here so they fall through to null and get the colour
        // Edit button.
        if (currentValue instanceof Number || (currentValue instanceof String s && !ColorUtil.isHexColor(s))) {
            EditBox editBox = new EditBox(Minecraft.getInstance().font, 0, 0, 100, 20, Component.empty());
            editBox.setMaxLength(512);
            editBox.setValue(String.valueOf(currentValue));
            if (currentValue instanceof Number) {
                // The filter only restricts characters, so partial input such as "-" or "1e" can
                // still be typed. It does not check that the text is a valid number.
                editBox.setFilter(WidgetFactory::numericCandidate);
            }
            return editBox;
        }

        if (currentValue instanceof Enum<?> enumValue) {
            List<Enum<?>> enumValues = Arrays.asList(enumValue.getDeclaringClass().getEnumConstants());
            // The change callback does nothing; ValueEntry reads the chosen constant back from the
            // button.
            return new EnumButton<>(enumValues, enumValue, e -> enumLabel(e, translationKey), v -> {});
        }

        // Lists and colours get no widget of their own; ValueEntry gives them an Edit button instead.
        return null;
    }

    private static Component enumLabel(Enum<?> value, String translationKey) {
        // For example, key "a.mode" with constant FAST looks up "a.mode.fast". A missing or blank
        // key, or an untranslated one, falls back to the constant's name.
        String key = translationKey == null || translationKey.isBlank()
                ? null : translationKey + "." + value.name().toLowerCase(Locale.ROOT);
        return key != null && I18n.exists(key)
                ? Component.translatable(key) : Component.literal(value.name());
    }

    // Allows only characters that can appear in a typed number.
    private static boolean numericCandidate(String value) {
        // A null value is accepted.
        if (value == null) return true;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Comma, space and underscore are allowed as separators alongside digits, sign, point
            // and exponent.
            if ("0123456789.,-+eE _".indexOf(c) < 0) {
                return false;
            }
        }
        return true;
    }
}
