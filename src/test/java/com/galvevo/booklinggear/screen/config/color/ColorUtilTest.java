package com.galvevo.booklinggear.screen.config.color;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Which texts count as a colour (a row gets the colour editor, the picker takes typed hex) and what colour they are. */
class ColorUtilTest {
    @Test
    void readsSixOrEightHexDigitsWithAnOptionalHash() {
        assertEquals(List.of(true, true, true, false, false, false),
                List.of("00FFFF", "#00ffff", "80FF0000", "FF00", "GG0000", "#FFFFFFF").stream().map(ColorUtil::isHexColor).toList());
        assertEquals(0xFF00FFFF, ColorUtil.hexToARGB("00FFFF"));
        assertEquals(0x80FF0000, ColorUtil.hexToARGB("#80ff0000"));
    }
}
