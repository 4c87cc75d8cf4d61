// Stand-in for Minecraft 1.21.1's Checkbox (not the game's code): only what Bookling Gear calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/** A box that toggles when pressed. Bookling Gear only tests for it and reads or toggles it. */
public class Checkbox extends AbstractButton {
    private boolean selected;

    private Checkbox(int x, int y, int width, int height, Component message, boolean selected) {
        super(x, y, width, height, message);
        this.selected = selected;
    }

    @Override
    public void onPress() {
        selected = !selected;
    }

    public boolean selected() {
        return selected;
    }

    @Override
    public void updateWidgetNarration(NarrationElementOutput narrationElementOutput) {
        defaultButtonNarrationText(narrationElementOutput);
    }
}
