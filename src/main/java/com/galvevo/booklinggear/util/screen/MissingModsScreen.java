/*
 * Client-only screen that turns a list of ModInfo entries into a centered column of buttons, each
 * labelled with the entry's display name plus " Mod". m_7856_ builds the column. If the list is
 * empty it hands control straight to the parent and adds no buttons. Pressing an entry opens a
 * ConfirmScreen that shows the entry's link. A Yes answer passes that link to m_137646_. Either
 * answer hands this same instance back to m_91152_, so the column is shown again.
 */
package com.galvevo.booklinggear.util.screen;

import com.galvevo.booklinggear.screen.GeneralConfigScreen;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.jetbrains.annotations.NotNull;

@OnlyIn(Dist.CLIENT)
public class MissingModsScreen extends Screen {

    /**
     * The Back button, Escape and the empty-list case pass this screen to m_91152_.
     */
    private final Screen parent;
    /**
     * Stored as passed. Its size sets the start row, and one button is added per entry in list
     * order, so a repeated entry gets a second button.
     */
    private final List<GeneralConfigScreen.ModInfo> missingMods;

    public MissingModsScreen(Screen parent, List<GeneralConfigScreen.ModInfo> missingMods) {
        super(Component.m_237113_("Missing Compatible Mods"));
        this.parent = parent;
        this.missingMods = missingMods;
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();

        // The return also skips the Back button.
        if (missingMods.isEmpty()) {
            // If no mods are missing, close the screen
            Minecraft.m_91087_().m_91152_(parent);
            return;
        }

        int spacing = 24;
        int buttonWidth = 200;
        // ScreenUtil.computeStartY receives the spacing and entry count. The loop then steps 24
        // down per entry, so three entries sit at y, y+24 and y+48.
        int y = ScreenUtil.computeStartY(this, spacing, missingMods.size());

        for (GeneralConfigScreen.ModInfo modInfo : missingMods) {
            Button modButton = createModButton(modInfo, y, buttonWidth);
            m_142416_(modButton);
            y += spacing;
        }

        // Add "Back" button to go back to the parent screen
        m_142416_(Button.m_253074_(Component.m_237115_("gui.back"), button -> m_7379_())
                .m_252794_(this.f_96543_ / 2 - 100, this.f_96544_ - 27)
                .m_253046_(200, 20)
                .m_253136_()
        );
    }

    private Button createModButton(GeneralConfigScreen.ModInfo modInfo, int y, int width) {
        String modName = modInfo.displayName();
        String modLink = modInfo.link();
        // Centers the button horizontally: with f_96543_ of 400 and the width of 200 passed in, x
        // = 200 - 100 = 100.
        int x = f_96543_ / 2 - width / 2;

        return Button.m_253074_(Component.m_237113_(modName + " Mod"), button -> {
                    // Open confirmation dialog for the external link
                    Component confirmationMessage = Component.m_237113_("Do you want to open the following link?\n")
                            .m_7220_(Component.m_237113_(modLink)
                                    .m_130938_(style -> style.m_131140_(ChatFormatting.BLUE).m_131162_(true)));
                    // The callback returns to this screen rather than to parent, so Back from the
                    // list still leads to parent afterwards.
                    Minecraft.m_91087_().m_91152_(new ConfirmScreen(confirmed -> {
                        if (confirmed) {
                            // Open the link in the user's default web browser
                            Util.m_137581_().m_137646_(modLink);
                        }
                        // Return to the current screen
                        Minecraft.m_91087_().m_91152_(this);
                    }, Component.m_237113_("Link Confirmation"), confirmationMessage, Component.m_237113_("Yes"), Component.m_237113_("No")));
                })
                .m_252794_(x, y)
                .m_253046_(width, 20)
                .m_253136_();
    }

    @Override
    public void m_7379_() {
        Minecraft.m_91087_().m_91152_(parent);
    }

    @Override
    public void m_88315_(@NotNull GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTicks);

        // Centered Title
        guiGraphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 15, 0xFFFFFF);
    }
}
