// Stand-in for Minecraft 1.21.1's MouseHandler (not the game's code): only what Bookling Gear and the stand-in call.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.screens.Screen;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * The mouse: keeps the pointer position (window pixels) and the held button, and hands presses,
 * moves and scrolls to the current screen with the events NeoForge posts. The console drives it.
 */
public class MouseHandler {
    private final Minecraft minecraft;
    private double xpos;
    private double ypos;
    private int activeButton = -1;
    private boolean isLeftPressed;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public double xpos() {
        return xpos;
    }

    public double ypos() {
        return ypos;
    }

    public boolean isLeftPressed() {
        return isLeftPressed;
    }

    /** A button press (action 1) or release (action 0) at the pointer. */
    public void onPress(long window, int button, int action, int modifiers) {
        if (NeoForge.EVENT_BUS.post(new InputEvent.MouseButton.Pre(button, action, modifiers)).isCanceled()) return;
        boolean pressed = action == 1;
        if (button == 0) isLeftPressed = pressed;
        if (pressed) {
            minecraft.setLastInputType(InputType.MOUSE);
            activeButton = button;
        } else {
            activeButton = -1;
        }
        Screen screen = minecraft.screen;
        if (screen == null || minecraft.getOverlay() != null) return;
        double x = guiX();
        double y = guiY();
        if (pressed) {
            screen.afterMouseAction();
            if (!NeoForge.EVENT_BUS.post(new ScreenEvent.MouseButtonPressed.Pre(screen, x, y, button)).isCanceled()) {
                screen.mouseClicked(x, y, button);
            }
        } else if (!NeoForge.EVENT_BUS.post(new ScreenEvent.MouseButtonReleased.Pre(screen, x, y, button)).isCanceled()) {
            screen.mouseReleased(x, y, button);
        }
    }

    /** Moves the pointer; with a button held, the screen gets a drag. */
    public void onMove(long window, double x, double y) {
        Window gameWindow = minecraft.getWindow();
        double dragX = (x - xpos) * gameWindow.getGuiScaledWidth() / gameWindow.getScreenWidth();
        double dragY = (y - ypos) * gameWindow.getGuiScaledHeight() / gameWindow.getScreenHeight();
        xpos = x;
        ypos = y;
        Screen screen = minecraft.screen;
        if (screen == null || minecraft.getOverlay() != null || activeButton == -1) return;
        double mouseX = guiX();
        double mouseY = guiY();
        if (!NeoForge.EVENT_BUS.post(new ScreenEvent.MouseDragged.Pre(screen, mouseX, mouseY, activeButton, dragX, dragY)).isCanceled()) {
            screen.mouseDragged(mouseX, mouseY, activeButton, dragX, dragY);
        }
    }

    /** A wheel turn at the pointer. */
    public void onScroll(long window, double xOffset, double yOffset) {
        Screen screen = minecraft.screen;
        if (screen == null || minecraft.getOverlay() != null) return;
        double x = guiX();
        double y = guiY();
        if (!NeoForge.EVENT_BUS.post(new ScreenEvent.MouseScrolled.Pre(screen, x, y, xOffset, yOffset)).isCanceled()) {
            screen.mouseScrolled(x, y, xOffset, yOffset);
        }
    }

    /** The pointer in GUI coordinates. */
    private double guiX() {
        return xpos * minecraft.getWindow().getGuiScaledWidth() / minecraft.getWindow().getScreenWidth();
    }

    private double guiY() {
        return ypos * minecraft.getWindow().getGuiScaledHeight() / minecraft.getWindow().getScreenHeight();
    }
}
