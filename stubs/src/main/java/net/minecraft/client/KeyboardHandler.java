// Stand-in for Minecraft 1.21.1's KeyboardHandler (not the game's code): only what the stand-in calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.launcher.game.Console;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.lwjgl.glfw.GLFW;

/**
 * The keyboard: hands keys and typed characters to the current screen with the events NeoForge
 * posts; in a world without a screen, Escape pauses and T opens the chat.
 */
public class KeyboardHandler {
    private final Minecraft minecraft;

    public KeyboardHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** A key press (action 1), repeat (2) or release (0). */
    public void keyPress(long window, int key, int scanCode, int action, int modifiers) {
        InputConstants.setKeyDown(key, action != 0);
        if (action != 0 && key == 258) minecraft.setLastInputType(InputType.KEYBOARD_TAB);
        if (action != 0 && key >= 262 && key <= 265) minecraft.setLastInputType(InputType.KEYBOARD_ARROW);
        Screen screen = minecraft.screen;
        if (screen != null) {
            if (minecraft.getOverlay() != null) return;
            if (action == 0) {
                if (!NeoForge.EVENT_BUS.post(new ScreenEvent.KeyReleased.Pre(screen, key, scanCode, modifiers)).isCanceled()) {
                    screen.keyReleased(key, scanCode, modifiers);
                }
            } else if (!NeoForge.EVENT_BUS.post(new ScreenEvent.KeyPressed.Pre(screen, key, scanCode, modifiers)).isCanceled()) {
                screen.keyPressed(key, scanCode, modifiers);
            }
        } else if (action == 1 && minecraft.level != null) {
            if (key == 256) minecraft.pauseGame(false);
            else if (key == 84) minecraft.setScreen(new ChatScreen(""));
        }
    }

    /** A typed character. */
    public void charTyped(long window, int codePoint, int modifiers) {
        Screen screen = minecraft.screen;
        if (screen == null || minecraft.getOverlay() != null) return;
        for (char character : Character.toChars(codePoint)) {
            if (!NeoForge.EVENT_BUS.post(new ScreenEvent.CharacterTyped.Pre(screen, character, modifiers)).isCanceled()) {
                screen.charTyped(character, modifiers);
            }
        }
    }

    /** Puts text on the system clipboard, and prints {@code Copied to clipboard: <text>}. */
    public void setClipboard(String text) {
        GLFW.glfwSetClipboardString(minecraft.getWindow().getWindow(), text);
        Console.print("Copied to clipboard: " + text);
    }
}
