package com.galvevo.booklinggear.util.screen;

import net.minecraft.client.gui.Font;

/** Legacy generated-screen helper. Text fitting now lives in {@code util.text}. */
@Deprecated
public final class TextUtil {
    public static String abbreviate(final Font font, final String text, final int maxPx) {
        return com.galvevo.booklinggear.util.text.TextUtil.abbreviate(font, text, maxPx);
    }
}
