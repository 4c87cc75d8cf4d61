// Stand-in for Minecraft 1.21.1's MultiLineLabel (not the game's code): only what Bookling Gear calls.
package net.minecraft.client.gui.components;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** Text wrapped to a width, drawn line by line. */
public interface MultiLineLabel {
    MultiLineLabel EMPTY = new MultiLineLabel() {
        @Override
        public int renderCentered(GuiGraphics guiGraphics, int x, int y, int lineHeight, int color) {
            return y;
        }

        @Override
        public int getLineCount() {
            return 0;
        }
    };

    /** Wraps {@code component} to {@code maxWidth} pixels. */
    static MultiLineLabel create(Font font, Component component, int maxWidth) {
        List<FormattedCharSequence> lines = font.split(component, maxWidth);
        return new MultiLineLabel() {
            @Override
            public int renderCentered(GuiGraphics guiGraphics, int x, int y, int lineHeight, int color) {
                int lineY = y;
                for (FormattedCharSequence line : lines) {
                    guiGraphics.drawCenteredString(font, line, x, lineY, color);
                    lineY += lineHeight;
                }
                return lineY;
            }

            @Override
            public int getLineCount() {
                return lines.size();
            }
        };
    }

    /** Draws each line centred on {@code x}, {@code lineHeight} apart; returns the y below the last. */
    int renderCentered(GuiGraphics guiGraphics, int x, int y, int lineHeight, int color);

    int getLineCount();
}
