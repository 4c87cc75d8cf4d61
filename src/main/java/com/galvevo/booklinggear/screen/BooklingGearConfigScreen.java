/*
 * Client-only options screen for Booklinggear that reuses ConfigScreen with the given parent and a
 * title looked up through I18n from the booklinggear.config.title key.
 */
package com.galvevo.booklinggear.screen;

import com.galvevo.booklinggear.screen.config.ConfigScreen;

import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.resources.I18n;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

@SideOnly(Side.CLIENT)
public final class BooklingGearConfigScreen extends ConfigScreen {
    public BooklingGearConfigScreen(GuiScreen parentScreen) {
        super(parentScreen, I18n.func_135052_a("booklinggear.config.title"));
    }
}
