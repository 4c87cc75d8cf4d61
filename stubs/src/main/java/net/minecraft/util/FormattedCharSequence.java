// Stand-in for Minecraft 1.21.1's FormattedCharSequence (not the game's code): only what Bookling Gear and the stand-in need.
package net.minecraft.util;

import java.util.List;

import net.minecraft.network.chat.Style;

/** A line of styled characters, ready to draw (what Font.split returns). */
@FunctionalInterface
public interface FormattedCharSequence {
    FormattedCharSequence EMPTY = sink -> true;

    /** Feeds every character to the sink; false when the sink stopped early. */
    boolean accept(FormattedCharSink sink);

    /** The characters of a text, all with one style. */
    static FormattedCharSequence forward(String text, Style style) {
        return text.isEmpty() ? EMPTY : sink -> {
            for (int i = 0; i < text.length(); ) {
                int codePoint = text.codePointAt(i);
                if (!sink.accept(i, style, codePoint)) return false;
                i += Character.charCount(codePoint);
            }
            return true;
        };
    }

    /** The parts one after another. */
    static FormattedCharSequence composite(List<FormattedCharSequence> parts) {
        return sink -> {
            for (FormattedCharSequence part : parts) {
                if (!part.accept(sink)) return false;
            }
            return true;
        };
    }
}
