/*
 * Shared ARGB and RGB constants for the menu screens, collected so panels, borders, text and
 * status states use the same values. Border, fill and checker entries are written as eight hex
 * digits including a leading byte, while the text entries are six-digit values;
 * LinkConfirmationScreen uses TEXT as the colour argument for its centered message label.
 */
package com.galvevo.booklinggear.util.screen;

/** Palette used by the generated menus. */
public final class MenuColors {
    public static final int PANEL = 0xFF12161D;
    public static final int FRAME = 0xFF8793A3;
    public static final int SURFACE = 0xFF1C222C;
    public static final int SURFACE_BORDER = 0xFF4D5562;
    public static final int HOVER_BORDER = 0xFF9AA5B4;
    public static final int SELECTED_BORDER = 0xFF9CEBD0;
    public static final int PENDING_BORDER = 0xFFFFE7A0;
    public static final int PENDING_TEXT = 0xFFE2A1;
    public static final int HEADING = 0xE0E6EB;
    public static final int MUTED = 0x9BAAB6;
    public static final int DEFAULT_VALUE = 0x8FC9E8;
    public static final int TEXT = 0xFFFFFF;
    public static final int INPUT_TEXT = 0xE0E0E0;
    public static final int SUBTLE = 0x87919F;
    public static final int DISABLED_TEXT = 0x888888;
    public static final int HOVER_TEXT = 0xFFFFA0;
    public static final int STATUS = 0xFFCC88;
    public static final int WARNING = 0xFF7777;
    public static final int WARNING_HOVER = 0xFFAAAA;
    public static final int WARNING_ID = 0xCF7878;
    public static final int SELECTED_BORDER_LOW = 0xFF5CA88C;
    public static final int SELECTED_FILL_LOW = 0xFF20352D;
    public static final int SELECTED_FILL_HIGH = 0xFF2C463C;
    /**
     * Unlike the other fills, this entry's leading byte is not 0xFF.
     */
    public static final int DRAG_SOURCE = 0x302C8D73;
    public static final int PENDING_BORDER_LOW = 0xFF8A772D;
    public static final int CHECKER_DARK = 0xFF313641;
    public static final int CHECKER_LIGHT = 0xFF414754;

    /**
     * Holds only constants, so no instances are made.
     */
    private MenuColors() {}
}
