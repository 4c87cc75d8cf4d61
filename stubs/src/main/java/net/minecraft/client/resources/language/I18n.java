// Stand-in for Minecraft 1.21.1's I18n (not the game's code): only what Bookling Gear calls.
package net.minecraft.client.resources.language;

import java.util.IllegalFormatException;

import net.minecraft.locale.Language;

/** Translated strings for the client. */
public final class I18n {
    private I18n() {
    }

    /** The text of a key (the key itself when missing), formatted with the args. */
    public static String get(String key, Object... args) {
        String format = Language.getInstance().getOrDefault(key);
        try {
            return String.format(format, args);
        } catch (IllegalFormatException e) {
            return "Format error: " + format;
        }
    }

    /** Whether the language has the key. */
    public static boolean exists(String key) {
        return Language.getInstance().has(key);
    }
}
