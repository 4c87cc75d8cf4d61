// Stand-in for Minecraft 1.21.1's ChatScreen (not the game's code): only what the stand-in calls.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** The open chat: the chat lines are shown, and a click on one runs its click action. */
public class ChatScreen extends Screen {
    public ChatScreen(String initial) {
        super(Component.translatable("chat_screen.title"));
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        minecraft.gui.getChat().render(guiGraphics, 0, mouseX, mouseY, true);
        super.render(guiGraphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button == 0 && handleComponentClicked(minecraft.gui.getChat().getClickedComponentStyleAt(mouseX, mouseY))) {
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }
}
