/*
 * Draws a title one character at a time, blending each character from white toward an accent
 * colour by its distance from a highlight head. The head sweeps across the text once every six
 * seconds. The cycle number counted from startEpochMs picks the accent from PASTEL_RGB through
 * pastelRgbForCycle, and accentRgbAt eases into the next cycle's colour during the last 0.65
 * seconds. currentAccentRgb returns the same colour, so other elements can match the title.
 */
package com.galvevo.booklinggear.util.title;

import net.minecraft.Util;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Draws a menu title in white with a scrolling pastel highlight sweeping across
 * it; the accent colour is picked from a shuffled pastel set for each cycle.
 */
@OnlyIn(Dist.CLIENT)
public final class GlintTitleRenderer {

    private static final int BASE_RGB = 0xFFFFFF;

    /** Pastel accent colours. */
    private static final int[] PASTEL_RGB = {
            0xFF8DAA, 0x6DFFB8, 0x6DB4FF, 0xCF6DFF,
            0xFFB96D, 0xFFF76D
    };

    private static final float CYCLE_DURATION_SEC = 6.0f;
    private static final float COLOR_TRANSITION_SEC = 0.65f;
    private static final int SPREAD_CHARACTERS = 4;

    public static void render(GuiGraphics guiGraphics, Font font, String text, int screenWidth, int yPos, long startEpochMs) {
        int textWidth = font.width(text);
        int startX = (screenWidth - textWidth) / 2;

        float elapsedSec = (Util.getMillis() - startEpochMs) / 1000.0f;

        float progress = (elapsedSec % CYCLE_DURATION_SEC) / CYCLE_DURATION_SEC;
        int cycleIndex = (int) Math.floor(elapsedSec / CYCLE_DURATION_SEC);

        // The head starts SPREAD_CHARACTERS before the first character and ends as many after the
        // last, so the glow enters and leaves the text fully. For 10 characters, cycleLength is 18
        // and headPos runs from -4 to 14.
        float cycleLength = text.length() + SPREAD_CHARACTERS * 2;
        float headPos = progress * cycleLength - SPREAD_CHARACTERS;

        int pastelRgb = accentRgbAt(startEpochMs, progress, cycleIndex);

        int x = startX;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            // Each character's own width advances x, so the text spacing matches the font.
            int charWidth = font.width(String.valueOf(ch));

            float distance = Math.abs(i - headPos);
            // Only characters within four places of the head are tinted; at a distance of 2, t is
            // 0.5 and alpha is about 0.35.
            float t = 1.0f - Mth.clamp(distance / SPREAD_CHARACTERS, 0.0f, 1.0f);
            float alpha = (float) Math.pow(t, 1.5f);

            int blended = blend(BASE_RGB, pastelRgb, alpha);
            guiGraphics.drawString(font, String.valueOf(ch), x, yPos, blended, false);
            x += charWidth;
        }
    }

    public static int currentAccentRgb(long startEpochMs) {
        // A negative elapsed time is clamped to 0, so the cycle index never becomes negative.
        float elapsedSec = Math.max(0L, Util.getMillis() - startEpochMs) / 1000.0f;
        float progress = (elapsedSec % CYCLE_DURATION_SEC) / CYCLE_DURATION_SEC;
        int cycleIndex = (int) Math.floor(elapsedSec / CYCLE_DURATION_SEC);
        return accentRgbAt(startEpochMs, progress, cycleIndex);
    }

    private static int accentRgbAt(long startEpochMs, float progress, int cycleIndex) {
        int current = pastelRgbForCycle(startEpochMs, cycleIndex);
        int next = pastelRgbForCycle(startEpochMs, cycleIndex + 1);

        float transitionFraction = COLOR_TRANSITION_SEC / CYCLE_DURATION_SEC;
        // The colour change uses the last 0.65/6 (about 0.108) of a cycle, starting at a progress
        // of about 0.892; the smoothstep below eases both ends.
        float transitionStart = 1.0f - transitionFraction;
        float mix = Mth.clamp((progress - transitionStart) / transitionFraction, 0.0f, 1.0f);
        mix = mix * mix * (3.0f - 2.0f * mix);
        // The mask drops the opaque alpha byte that blend adds, so the result is plain RGB.
        return blend(current, next, mix) & 0xFFFFFF;
    }

    private static int pastelRgbForCycle(long startEpochMs, int cycleIndex) {
        // The same epoch and cycle always give the same colour, so the "next" colour in
        // accentRgbAt matches the "current" colour of the following cycle.
        long seed = (startEpochMs >>> 4) ^ ((long) cycleIndex * 0x9E3779B9L);
        // Math.abs keeps the index in range when the remainder is negative.
        int index = (int) Math.abs(seed % PASTEL_RGB.length);
        return PASTEL_RGB[index];
    }

    private static int blend(int rgbA, int rgbB, float alpha) {
        int ar = (rgbA >> 16) & 0xFF;
        int ag = (rgbA >> 8) & 0xFF;
        int ab = rgbA & 0xFF;

        int br = (rgbB >> 16) & 0xFF;
        int bg = (rgbB >> 8) & 0xFF;
        int bb = rgbB & 0xFF;

        int r = Mth.clamp(Math.round(Mth.lerp(alpha, ar, br)), 0, 255);
        int g = Mth.clamp(Math.round(Mth.lerp(alpha, ag, bg)), 0, 255);
        int b = Mth.clamp(Math.round(Mth.lerp(alpha, ab, bb)), 0, 255);

        // Opaque alpha is added because drawString takes ARGB colours.
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }
}
