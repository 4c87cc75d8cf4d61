// Stand-in for Minecraft 1.21.1's OptionsScreen (not the game's code): only what Bookling Gear and the stand-in call.
package net.minecraft.client.gui.screens.options;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Options;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** The options menu with the game's buttons (the sub-menus are not there); Done goes back. */
public class OptionsScreen extends Screen {
    private static final String[] SUB_MENUS = {
            "options.online", "options.skinCustomisation", "options.sounds", "options.video", "options.controls",
            "options.language", "options.chat", "options.resourcepack", "options.accessibility", "options.telemetry",
            "options.credits_and_attribution"};
    private final Screen lastScreen;
    private final List<Button> buttons = new ArrayList<>();

    public OptionsScreen(Screen lastScreen, Options options) {
        super(Component.translatable("options.title"));
        this.lastScreen = lastScreen;
    }

    @Override
    protected void init() {
        buttons.clear();
        for (String key : SUB_MENUS) {
            buttons.add(addRenderableWidget(Button.builder(Component.translatable(key), button -> {
            }).size(150, 20).build()));
        }
        buttons.add(addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> onClose()).size(200, 20).build()));
        repositionElements();
    }

    /** Places the buttons for the current size: two columns under the title, Done at the bottom. */
    @Override
    protected void repositionElements() {
        for (int i = 0; i < SUB_MENUS.length; i++) {
            int row = (i + 1) / 2;
            int column = i == 0 ? 1 : (i + 1) % 2;
            buttons.get(i).setX(width / 2 - 155 + column * 160);
            buttons.get(i).setY(height / 6 - 12 + row * 24 + (row > 0 ? 18 : 0));
        }
        Button done = buttons.get(SUB_MENUS.length);
        done.setX(width / 2 - 100);
        done.setY(height - 27);
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.drawCenteredString(font, title, width / 2, 15, 0xFFFFFF);
    }

    @Override
    public void onClose() {
        minecraft.setScreen(lastScreen);
    }
}
