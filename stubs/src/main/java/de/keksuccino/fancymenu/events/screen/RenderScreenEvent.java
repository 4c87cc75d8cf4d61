// Stand-in for FancyMenu's RenderScreenEvent (not FancyMenu's code): only what Bookling Gear's hooks reach.
package de.keksuccino.fancymenu.events.screen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;

/** FancyMenu's event about a screen's frame. */
public abstract class RenderScreenEvent {
    private final Screen screen;
    private final GuiGraphics graphics;
    private final int mouseX;
    private final int mouseY;
    private final float partial;

    protected RenderScreenEvent(Screen screen, GuiGraphics graphics, int mouseX, int mouseY, float partial) {
        this.screen = screen;
        this.graphics = graphics;
        this.mouseX = mouseX;
        this.mouseY = mouseY;
        this.partial = partial;
    }

    public Screen getScreen() {
        return screen;
    }

    public GuiGraphics getGraphics() {
        return graphics;
    }

    public int getMouseX() {
        return mouseX;
    }

    public int getMouseY() {
        return mouseY;
    }

    public float getPartial() {
        return partial;
    }

    /** Before the screen renders. */
    public static class Pre extends RenderScreenEvent {
        public Pre(Screen screen, GuiGraphics graphics, int mouseX, int mouseY, float partial) {
            super(screen, graphics, mouseX, mouseY, partial);
        }
    }
}
