package com.galvevo.booklinggear.util.title;

import com.galvevo.booklinggear.util.text.TextUtil;

import java.util.function.IntSupplier;

import net.minecraft.Util;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Centered title renderer with:
 *  • a single global time base shared by all titles;
 *  • every title centered on the screen centre;
 *  • optional width clamp to avoid overlapping with right-edge controls via avoidRightEdge(...).
 */
@OnlyIn(Dist.CLIENT)
public final class AnimatedScreenTitle {

    private static final int DEFAULT_Y = 12;

    /** Shared epoch so all titles animate in lockstep. */
    private static final long GLOBAL_START_EPOCH = Util.getMillis();

    private final String titleText;
    private final long startEpochMs;
    private final int yPos;

    // Optional right-edge reference for controls placed beside the title.
    private IntSupplier rightEdgeSupplier = () -> Integer.MAX_VALUE;

    public AnimatedScreenTitle(String titleText) {
        this(titleText, DEFAULT_Y);
    }
    public AnimatedScreenTitle(String titleText, int yPos) {
        this.titleText = titleText;
        this.yPos = yPos;
        this.startEpochMs = GLOBAL_START_EPOCH;
    }

    public static int currentGlobalAccentRgb() {
        return GlintTitleRenderer.currentAccentRgb(GLOBAL_START_EPOCH);
    }

    public int centeredControlY(Font font, int controlHeight) {
        // Centres a control on the title line, e.g. yPos 12, height 20 and lineHeight 9 give 12 -
        // 5 - 1 = 6.
        return yPos - (controlHeight - font.lineHeight) / 2 - 1;
    }

    /** Clamp title width so it does not overlap controls near the right edge. */
    public void avoidRightEdge(IntSupplier rightEdgeSupplier) {
        this.rightEdgeSupplier = rightEdgeSupplier;
    }

    public void render(GuiGraphics guiGraphics, net.minecraft.client.gui.Font font, int screenWidth) {
        int centerX = screenWidth / 2;

        // Max text pixel width such that start and end are symmetric around centerX after centring.
        int rightBoundary = Math.min(rightEdgeSupplier.getAsInt() - 5, screenWidth - 10);
        // This is twice the distance from the centre to the boundary, e.g. screen 400 with right
        // edge 300 gives 2 * (295 - 200) = 190.
        int allowableHalfWidth = 2 * Math.max(0, rightBoundary - centerX);
        // It is never wider than the screen minus a 20 px margin.
        int maximumTextWidth = Math.min(screenWidth - 20, allowableHalfWidth);

        // Titles that do not fit are cut at the end and given a trailing ellipsis.
        String displayText = TextUtil.abbreviate(font, titleText, maximumTextWidth);

        GlintTitleRenderer.render(guiGraphics, font, displayText, screenWidth, yPos, startEpochMs);
    }
}
