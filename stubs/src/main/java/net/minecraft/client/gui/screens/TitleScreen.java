// Stand-in for Minecraft 1.21.1's TitleScreen (not the game's code): only what Bookling Gear and the stand-in call.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.network.chat.Component;

/** The main menu, with the game's buttons; Options opens the options, Quit Game ends the game. */
public class TitleScreen extends Screen {
    public TitleScreen(boolean fading) {
        super(Component.translatable("narrator.screen.title"));
    }

    @Override
    protected void init() {
        int y = height / 4 + 48;
        addRenderableWidget(Button.builder(Component.translatable("menu.singleplayer"), button -> {
        }).bounds(width / 2 - 100, y, 200, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("menu.multiplayer"), button -> {
        }).bounds(width / 2 - 100, y + 24, 200, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("menu.online"), button -> {
        }).bounds(width / 2 - 100, y + 48, 200, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("menu.options"),
                button -> minecraft.setScreen(new OptionsScreen(this, minecraft.options))).bounds(width / 2 - 100, y + 84, 98, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("menu.quit"),
                button -> minecraft.stop()).bounds(width / 2 + 2, y + 84, 98, 20).build());
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }
}
