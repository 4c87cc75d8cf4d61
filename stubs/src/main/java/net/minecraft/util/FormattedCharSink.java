// Stand-in for Minecraft 1.21.1's FormattedCharSink (not the game's code): only what the stand-in text code needs.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

/** Receives styled characters one at a time; returns false to stop. */
@FunctionalInterface
public interface FormattedCharSink {
    boolean accept(int position, Style style, int codePoint);
}
