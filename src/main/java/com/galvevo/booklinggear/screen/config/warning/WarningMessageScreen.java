/*
 * Shows a single warning: the translated title with the message beneath it in red, drawn over a
 * blurred background, plus one back button at the bottom center. The component constructor closes
 * by popping the GUI layer. The string constructor also stores a parent screen, and closing
 * switches straight back to that screen instead. The blur is drawn in render and closed when the
 * screen is removed.
 */
package com.galvevo.booklinggear.screen.config.warning;

import com.galvevo.booklinggear.util.button.MenuButtons;
import com.galvevo.booklinggear.util.screen.background.ScreenBlur;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.NotNull;

@OnlyIn(Dist.CLIENT)
public final class WarningMessageScreen extends Screen {
    
    /**
     * Null unless the string constructor was used, and that choice picks the branch taken in
     * onClose.
     */
    private Screen legacyParent;
    private final Component message;
    private final ScreenBlur background = new ScreenBlur();
    
    public WarningMessageScreen(Component message) {
        super(Component.translatable("booklinggear.warning.title"));
        this.message = message;
    }
    
    public WarningMessageScreen(Screen parent, String message) {
        this(Component.literal(message));
        // Set after delegating to the component constructor, which leaves the field null for the
        // other path.
        this.legacyParent = parent;
    }
    
    @Override
    protected void init() {
        int buttonWidth = 100;
        // Centers the button horizontally, for example width 320 gives x = (320 - 100) / 2 = 110.
        int x = (this.width - buttonWidth) / 2;
        // The 20-pixel-high button sits 35 pixels above the bottom edge, leaving a 15-pixel margin
        // below it.
        int y = this.height - 35;
        
        // Exit button
        this.addRenderableWidget(
                MenuButtons.back(button -> onClose())
                           .pos(x, y)
                           .size(buttonWidth, 20)
                           .build()
        );
    }
    
    @Override
    public void renderBackground(@NotNull GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
        // empty on purpose
    }
    
    @Override
    public void render(@NotNull GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
        this.background.render(guiGraphics, partialTicks);
        
        int spacing = 20;
        // Centers the title and message block vertically, for example height 240 gives titleY =
        // (240 - 40) / 2 = 100 and the message at 120.
        int titleY = (this.height - spacing*2) / 2;
        guiGraphics.drawCenteredString(this.font, this.title, this.width / 2, titleY, 0xFFFFFF);
        guiGraphics.drawCenteredString(this.font, this.message, this.width / 2, titleY + spacing, 0xFF0000);
        
        // Called after the text so the back button is drawn on top of it.
        super.render(guiGraphics, mouseX, mouseY, partialTicks);
    }
    
    @Override
    public void onClose() {
        // Both branches leave this screen without running any callback.
        if (this.legacyParent != null) {
            // switch to parent Screen
            Minecraft.getInstance().setScreen(this.legacyParent);
        } else {
            // go to the screen below (if possible)
            Minecraft.getInstance().popGuiLayer();
        }
    }
    
    @Override
    public void removed() {
        // Closes the blur when the screen is taken off display, before the superclass cleanup.
        this.background.close();
        super.removed();
    }
}
