package com.galvevo.booklinggear.util.screen;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Shared vertical rhythm for the generated screens.
 *
 * <p>The top-left screen coordinate of every action button is measured from the
 * bottom edge. That keeps controls in one place even when a screen has one or
 * two rows of actions.</p>
 */
@OnlyIn(Dist.CLIENT)
public final class MenuLayout {
    public static final int HEADER_HEIGHT = 32;
    public static final int FOOTER_HEIGHT = 32;
    public static final int TITLE_Y = 12;
    public static final int BUTTON_HEIGHT = 20;
    public static final int ROW_SPACING = 24;
    public static final int STATUS_HEIGHT = 16;

    /** Leaves status text separate from controls on narrow or busy menus. */
    public static final int STATUS_FOOTER_HEIGHT = 48;

    private MenuLayout() {
    }

    /** Footer tall enough for the supplied number of button rows. */
    public static int footerHeight(final int rows) {
        return FOOTER_HEIGHT + Math.max(0, rows - 1) * ROW_SPACING;
    }

    /** First pixel below the editable content area. */
    public static int contentBottom(final int height) {
        return height - FOOTER_HEIGHT;
    }

    /** Bottom-anchored action row used by the menus. */
    public static int buttonY(final int height) {
        return buttonY(height, 0);
    }

    /** Bottom-anchored action row, where zero is the lowest row. */
    public static int buttonY(final int height, final int rowFromBottom) {
        return height - BUTTON_HEIGHT - 6 - rowFromBottom * ROW_SPACING;
    }

    /** Small status text band above a reserved button row. */
    public static int statusY(final int height) {
        return contentBottom(height) - STATUS_HEIGHT + 4;
    }
}
