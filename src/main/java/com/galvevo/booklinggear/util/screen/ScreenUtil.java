package com.galvevo.booklinggear.util.screen;

import net.minecraft.client.gui.screens.Screen;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Small helpers for screen layout that don’t belong in a specific widget utility.
 * Currently provides a consistent way to compute a vertically centered starting Y
 * for lists with a fixed item spacing.
 */
@OnlyIn(Dist.CLIENT)
public final class ScreenUtil {
    /**
     * Computes a Y position so that a list of `numberOfItems` items with a fixed
     * `spacing` gets vertically centered within the available client area.
     * Uses 40px top and bottom margins.
     */
    public static int computeStartY(Screen screen, int spacing, int numberOfItems) {
        // The 40px margins apply only to the centering; line 38 keeps a list that is too tall
        // pinned to the top.
        final int topMargin = 40;
        final int bottomMargin = 40;

        int availableHeight = screen.height - topMargin - bottomMargin;
        int totalNeededHeight = numberOfItems * spacing;
        // Example: height 300, spacing 20, 5 items gives available 220, needed 100, so start is 40
        // + 60 = 100.
        int startY = topMargin + (availableHeight - totalNeededHeight) / 2;

        // When the items need more height than is available the start would fall above the margin,
        // so it is clamped to 40 and the list runs past the bottom margin instead.
        return Math.max(startY, topMargin);
    }
}
