package com.galvevo.booklinggear.util.screen;

/**
 * Kinds of GUI screens.
 */
public enum GuiType {
    BOOK,
    BANNER
}
