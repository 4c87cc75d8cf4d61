// Stand-in for Minecraft 1.21.1's ChatComponent (not the game's code): only what Bookling Gear and the stand-in call.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.launcher.game.Console;

/**
 * The chat: each message prints on the console as it arrives and is kept as wrapped lines, which
 * the open chat draws upwards from 40 pixels above the bottom.
 */
public class ChatComponent {
    private static final int WIDTH = 320;
    private static final int MAX_LINES = 20;
    private static final int LEFT = 4;
    private final Minecraft minecraft;
    /** Wrapped lines, newest first. */
    private final List<FormattedCharSequence> lines = new ArrayList<>();

    public ChatComponent(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Draws the newest lines while the chat is open. */
    public void render(GuiGraphics guiGraphics, int tickCount, int mouseX, int mouseY, boolean focused) {
        if (!focused) return;
        int bottom = guiGraphics.guiHeight() - 40;
        for (int i = 0; i < Math.min(MAX_LINES, lines.size()); i++) {
            guiGraphics.drawString(minecraft.font, lines.get(i), LEFT, bottom - (i + 1) * minecraft.font.lineHeight, 0xFFFFFF);
        }
    }

    /** The style of the chat character under the pointer, while the chat is open. */
    @Nullable
    public Style getClickedComponentStyleAt(double mouseX, double mouseY) {
        if (!(minecraft.screen instanceof ChatScreen)) return null;
        int bottom = minecraft.getWindow().getGuiScaledHeight() - 40;
        int row = (int) Math.ceil((bottom - mouseY) / minecraft.font.lineHeight) - 1;
        if (row < 0 || row >= Math.min(MAX_LINES, lines.size())) return null;
        Style[] hit = new Style[1];
        int[] left = {LEFT};
        lines.get(row).accept((position, style, codePoint) -> {
            int width = minecraft.font.width(Character.toString(codePoint));
            if (mouseX >= left[0] && mouseX < left[0] + width) {
                hit[0] = style;
                return false;
            }
            left[0] += width;
            return true;
        });
        return hit[0];
    }

    /** Adds a message: printed on the console, kept for the chat. */
    public void addMessage(Component message) {
        Console.print(message.getString());
        List<FormattedCharSequence> wrapped = minecraft.font.split(message, WIDTH);
        for (FormattedCharSequence line : wrapped) {
            lines.add(0, line);
        }
    }

    /** The chat kept across a reconnect (type only; named by CommonListenerCookie). */
    public static class State {
    }
}
