// Stand-in for Minecraft 1.21.1's PauseScreen (not the game's code): only what Bookling Gear and the stand-in call.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.network.chat.Component;
import net.neoforged.launcher.game.WorldCommands;

/** The game menu opened by Escape in a world, with the game's buttons. */
public class PauseScreen extends Screen {
    private final boolean showPauseMenu;

    public PauseScreen(boolean showPauseMenu) {
        super(showPauseMenu ? Component.translatable("menu.game") : Component.translatable("menu.paused"));
        this.showPauseMenu = showPauseMenu;
    }

    @Override
    protected void init() {
        if (!showPauseMenu) return;
        int left = width / 2 - 102;
        int y = (height - 116) / 4;
        addRenderableWidget(Button.builder(Component.translatable("menu.returnToGame"), button -> minecraft.setScreen(null))
                .bounds(left, y, 204, 20).build());
        // In this stub, Advancements, Statistics, Send Feedback, Report Bugs and Open to LAN do
        // nothing when pressed. In Minecraft each of them opens its own screen.
        addRenderableWidget(Button.builder(Component.translatable("gui.advancements"), button -> {
        }).bounds(left, y + 24, 98, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.stats"), button -> {
        }).bounds(left + 106, y + 24, 98, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("menu.sendFeedback"), button -> {
        }).bounds(left, y + 48, 98, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("menu.reportBugs"), button -> {
        }).bounds(left + 106, y + 48, 98, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("menu.options"),
                button -> minecraft.setScreen(new OptionsScreen(this, minecraft.options))).bounds(left, y + 72, 98, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("menu.shareToLan"), button -> {
        }).bounds(left + 106, y + 72, 98, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("menu.returnToMenu"), button -> WorldCommands.leave())
                .bounds(left, y + 96, 204, 20).build());
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.drawCenteredString(font, title, width / 2, showPauseMenu ? 40 : 10, 0xFFFFFF);
    }

    @Override
    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        if (showPauseMenu) super.renderBackground(guiGraphics, mouseX, mouseY, partialTick);
    }
}
