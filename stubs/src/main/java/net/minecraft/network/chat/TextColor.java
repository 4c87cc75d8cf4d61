// Stand-in for Minecraft 1.21.1's TextColor (not the game's code): only what Bookling Gear calls.
package net.minecraft.network.chat;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.ChatFormatting;
import org.jetbrains.annotations.Nullable;

/** An RGB text colour. */
public final class TextColor {
    private static final Map<ChatFormatting, TextColor> LEGACY = new EnumMap<>(ChatFormatting.class);

    static {
        for (ChatFormatting format : ChatFormatting.values()) {
            if (format.isColor()) LEGACY.put(format, new TextColor(format.getColor()));
        }
    }

    private final int value;

    private TextColor(int value) {
        this.value = value;
    }

    /** The colour of a legacy colour code, null for formats such as BOLD. */
    @Nullable
    public static TextColor fromLegacyFormat(ChatFormatting format) {
        return LEGACY.get(format);
    }

    /** A colour of an RGB value. */
    public static TextColor fromRgb(int rgb) {
        return new TextColor(rgb);
    }

    /** The RGB value. */
    public int getValue() {
        return value;
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof TextColor color && value == color.value;
    }

    @Override
    public int hashCode() {
        return value;
    }
}
