// Stand-in for JEI's ingredient list overlay (not JEI's code): shows that JEI attached itself to a screen.
package mezz.jei.gui.overlay;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;

/** JEI's overlay on one screen; it draws "JEI" and the screen's class name in the top right corner. */
public class IngredientListOverlay implements GuiEventListener, Renderable {
    private final Screen screen;

    public IngredientListOverlay(Screen screen) {
        this.screen = screen;
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        Font font = Minecraft.getInstance().font;
        String text = "JEI " + screen.getClass().getSimpleName();
        guiGraphics.drawString(font, text, screen.width - font.width(text) - 2, 2, 0xFFFFFF);
    }

    @Override
    public void setFocused(boolean focused) {
    }

    @Override
    public boolean isFocused() {
        return false;
    }
}
