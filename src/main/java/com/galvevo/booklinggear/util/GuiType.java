/*
 * Declares two constants, BOOK and BANNER, and no other members.
 */
package com.galvevo.booklinggear.util;

public enum GuiType {
    BOOK,
    BANNER
}
