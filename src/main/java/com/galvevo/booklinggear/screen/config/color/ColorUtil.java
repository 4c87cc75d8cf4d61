package com.galvevo.booklinggear.screen.config.color;

import net.minecraft.client.gui.GuiGraphics;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Hex colour text and colour swatches, shared by the config rows and the colour picker.
 */
@OnlyIn(Dist.CLIENT)
public final class ColorUtil {

    private ColorUtil() {
    }

    /**
     * True for a complete colour: an optional '#', then six (RRGGBB) or eight (AARRGGBB) hex
     * digits, in either case. Partial input such as "FF00" is false.
     */
    public static boolean isHexColor(String hex) {
        return hex.matches("#?([0-9a-fA-F]{6}|[0-9a-fA-F]{8})");
    }

    /**
     * Reads a colour that passes {@link #isHexColor} as 0xAARRGGBB. Six digits get an opaque
     * alpha: "00FFFF" gives 0xFF00FFFF.
     */
    public static int hexToARGB(String hex) {
        String digits = hex.startsWith("#") ? hex.substring(1) : hex;
        int argb = Integer.parseUnsignedInt(digits, 16);
        return digits.length() == 6 ? 0xFF000000 | argb : argb;
    }

    /**
     * Draws a size x size square filled with {@code fillArgb} inside a 1-pixel {@code edgeArgb} border.
     */
    public static void renderSwatch(GuiGraphics graphics, int x, int y, int size, int fillArgb, int edgeArgb) {
        graphics.fill(x + 1, y + 1, x + size - 1, y + size - 1, fillArgb);
        graphics.fill(x, y, x + size, y + 1, edgeArgb);
        graphics.fill(x, y + size - 1, x + size, y + size, edgeArgb);
        graphics.fill(x, y + 1, x + 1, y + size - 1, edgeArgb);
        graphics.fill(x + size - 1, y + 1, x + size, y + size - 1, edgeArgb);
    }
}
