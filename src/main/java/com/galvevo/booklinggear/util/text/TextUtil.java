/*
 * Compares strings as numbers and shortens text to a pixel width, for client-side display.
 */
package com.galvevo.booklinggear.util.text;

import java.math.BigDecimal;

import net.minecraft.client.gui.Font;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class TextUtil {

    public static boolean sameNumber(String first, String second) {
        if (first == null || second == null) return false;
        try {
            // BigDecimal.compareTo ignores scale, so "0.10" and ".1" compare equal where equals
            // would not; text that is not a number gives false.
            return new BigDecimal(first.trim()).compareTo(new BigDecimal(second.trim())) == 0;
        } catch (NumberFormatException exception) {
            return false;
        }
    }

    public static String abbreviate(Font font, String text, int maxPx) {
        if (font.width(text) <= maxPx) return text;
        // Tries "...", "..", "." and then no dots, keeping the longest ellipsis that still leaves
        // at least one character of the text.
        for (int dots = 3; dots >= 0; dots--) {
            String ellipsis = ".".repeat(dots);
            int ellipsisW = font.width(ellipsis);
            if (ellipsisW > maxPx) continue;
            int avail = maxPx - ellipsisW;
            String prefix = font.plainSubstrByWidth(text, avail);
            if (!prefix.isEmpty() || dots == 0) return prefix + ellipsis;
        }
        // Reached only when maxPx is negative, because the empty ellipsis is zero pixels wide.
        return "";
    }
}
