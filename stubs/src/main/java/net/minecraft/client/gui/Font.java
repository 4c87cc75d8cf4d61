// Stand-in for Minecraft 1.21.1's Font (not the game's code): only what Bookling Gear and the stand-in call.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/** Measures text as if every character were 6 pixels wide, on 9-pixel lines. */
public class Font {
    /** Width of every character, in GUI pixels. */
    private static final int ADVANCE = 6;
    public final int lineHeight = 9;

    public int width(String text) {
        return text.codePointCount(0, text.length()) * ADVANCE;
    }

    public int width(FormattedText text) {
        return width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        return width(plain(text));
    }

    /** The longest start of the text that fits the width. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int count = Math.max(0, maxWidth / ADVANCE);
        return count >= text.codePointCount(0, text.length()) ? text : text.substring(0, text.offsetByCodePoints(0, count));
    }

    /** Wraps the text into lines no wider than the width, at spaces where it can, keeping each character's style. */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        List<Integer> codePoints = new ArrayList<>();
        List<Style> styles = new ArrayList<>();
        text.visit((style, piece) -> {
            piece.codePoints().forEach(codePoint -> {
                codePoints.add(codePoint);
                styles.add(style);
            });
            return Optional.empty();
        }, Style.EMPTY);
        int perLine = Math.max(1, maxWidth / ADVANCE);
        List<FormattedCharSequence> lines = new ArrayList<>();
        int start = 0;
        while (start < codePoints.size()) {
            int end = start;
            while (end < codePoints.size() && end - start < perLine && codePoints.get(end) != '\n') end++;
            int next = end;
            if (end < codePoints.size() && codePoints.get(end) == '\n') {
                next = end + 1;
            } else if (end < codePoints.size()) {
                int space = end;
                while (space > start && codePoints.get(space) != ' ') space--;
                if (space > start) {
                    end = space;
                    next = space + 1;
                }
            }
            lines.add(line(codePoints.subList(start, end), styles.subList(start, end)));
            start = next;
        }
        if (lines.isEmpty()) lines.add(FormattedCharSequence.EMPTY);
        return lines;
    }

    /** One line of styled characters, holding the very style objects of the text. */
    private static FormattedCharSequence line(List<Integer> codePoints, List<Style> styles) {
        int[] chars = codePoints.stream().mapToInt(Integer::intValue).toArray();
        Style[] charStyles = styles.toArray(new Style[0]);
        return sink -> {
            for (int i = 0; i < chars.length; i++) {
                if (!sink.accept(i, charStyles[i], chars[i])) return false;
            }
            return true;
        };
    }

    /** The plain characters of a styled line. */
    static String plain(FormattedCharSequence text) {
        StringBuilder builder = new StringBuilder();
        text.accept((position, style, codePoint) -> {
            builder.appendCodePoint(codePoint);
            return true;
        });
        return builder.toString();
    }
}
